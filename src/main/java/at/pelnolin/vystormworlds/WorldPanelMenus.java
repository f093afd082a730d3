/*
 * Registers the world menus as core panels: a world selector, an admin overview, a per-world
 * settings page, visits, world creation, folder import, templates and groups. Each panel gets an
 * access check, a renderer and a chest-menu fallback. Renderers read per-player state kept in
 * UUID-keyed maps here (overview paging, search, sort, the selected world, the world being edited)
 * and in the panel session (pending edits, the active tab, form input). Player clicks come back
 * through the WorldsPanel.Actions methods, PageHandlers and pageHandlers. Each one rechecks
 * permission, changes state or the session, delegates to Menus or WorldMenu, then refreshes the
 * panel or closes it and runs a follow-up. register must run before any open method can succeed,
 * and forget clears a player's map entries.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Panel versions of the world menus. */
final class WorldPanelMenus implements WorldsPanel.Actions {

    /**
     * Panel ids. Each constant is used both when registering and in the rollback list in register,
     * so a new panel id must be added in both places.
     */
    static final String PAGE = "world-settings";
    static final String CREATE = "worlds-create";
    static final String IMPORT = "worlds-import";
    static final String TEMPLATES = "worlds-templates";
    static final String GROUPS = "worlds-groups";

    /**
     * Rows per overview page. For example, 20 matching worlds make 3 pages holding 9, 9 and 2
     * rows.
     */
    private static final int PAGE_SIZE = 9;

    private final FullMode plugin;
    private final Menus menus;
    private final WorldFavorites favorites;
    private final Panels panels;
    /**
     * The selector and the admin overview each keep their own State per player, so paging or
     * searching in one leaves the other alone. Entries are created lazily by state() and removed
     * only by forget.
     */
    private final Map<UUID, State> selectors = new HashMap<>();
    private final Map<UUID, State> admins = new HashMap<>();
    /**
     * selected holds the world a player last picked through state("selected") and is passed to the
     * overview as the highlighted world. editing holds the world the settings page shows when it
     * is opened without an argument.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    private final Map<UUID, String> editing = new HashMap<>();

    /**
     * Session keys for the creation form and the import choices. newWorld and imports read the
     * same keys as literal strings, so the literals and these constants must stay identical.
     */
    private static final String FORM = "form";
    private static final String IMPORT_TYPE = "import-type";
    private static final String IMPORT_GROUP = "import-group";

    /**
     * Per-player overview state. page is zero-based and is clamped to the real page count at
     * render time. An empty search matches every row, and sort defaults to name ascending.
     */
    private static final class State {
        int page;
        boolean favorites;
        String search = "";
        Ui.Sort sort = new Ui.Sort("name", false);
    }

    WorldPanelMenus(FullMode plugin, Menus menus, WorldFavorites favorites) {
        this.plugin = plugin;
        this.menus = menus;
        this.favorites = favorites;
        // Every registration, open and unregister goes through this owner-scoped panel handle.
        panels = plugin.core().gui().panels().of(plugin.owner());
    }

    /**
     * Registers all eight panels in one pass. If any registration throws, every id is unregistered
     * and the failure is rethrown, so no partial set of panels stays registered.
     */
    void register() {
        try {
            PanelSpec.Builder selector = PanelSpec.builder(plugin.lang().ref("vmenu-worlds"));
            // The core may not offer dialog fallbacks; the selector is registered either way.
            try { selector.dialogFallback(true); } catch (NoSuchMethodError ignored) { }
            // The selector's chest fallback reuses the page and favourites mode remembered for the
            // panel, so switching views keeps the player's position.
            panels.register("worlds", selector.access(player -> allowed(player, false))
                    .render(context -> overview(context, false))
                    .menu(MenuCategory.WORLD, Material.FILLED_MAP, plugin.lang().ref("vmenu-worlds-desc"))
                    .fallback(player -> {
                        State state = state(player, false);
                        menus.selectorChest(player, state.page, state.favorites);
                    }).build());
            panels.register("worlds-admin", PanelSpec.builder(plugin.lang().ref("vmenu-admin"))
                    .access(player -> allowed(player, true))
                    .render(context -> overview(context, true))
                    .menu(MenuCategory.ADMIN, Material.COMPASS, plugin.lang().ref("vmenu-admin-desc"))
                    .fallback(player -> menus.adminChest(player, state(player, true).page)).build());
            // The settings page gets its fallback through withChest. Its chest lambda receives the
            // world argument, and a blank argument falls back to the world remembered in editing.
            panels.register(PAGE, withChest(PanelSpec.builder(plugin.lang().ref("section-title"))
                    .access(player -> allowed(player, true)).render(this::page),
                    (player, world, context) -> menus.chests().world(player,
                            world.isBlank() ? editing.getOrDefault(player.getUniqueId(), "") : world,
                            null, context),
                    player -> menus.worldChest(player, editing.getOrDefault(player.getUniqueId(), ""))).build());
            panels.register("worlds-visit", PanelSpec.builder(plugin.lang().ref("visit-title"))
                    .access(player -> allowed(player, false))
                    .render(this::visits).fallback(menus::visitChest).build());
            // Creating and importing need admin access plus the matching WorldMenu permission id,
            // so an admin without "new-world" or "import" cannot open these panels.
            panels.register(CREATE, PanelSpec.builder(plugin.lang().ref("create-title"))
                    .access(player -> allowed(player, true) && menus.worldMenu().may(player, "new-world"))
                    .render(this::newWorld).fallback(menus::createDialog).build());
            panels.register(IMPORT, PanelSpec.builder(plugin.lang().ref("admin-import"))
                    .access(player -> allowed(player, true) && menus.worldMenu().may(player, "import"))
                    .render(this::imports).fallback(player -> menus.chests().imports(player)).build());
            panels.register(TEMPLATES, PanelSpec.builder(plugin.lang().ref("page-templates"))
                    .access(player -> allowed(player, true))
                    .render(this::templates).fallback(player -> menus.chests().templates(player)).build());
            panels.register(GROUPS, PanelSpec.builder(plugin.lang().ref("page-groups"))
                    .access(player -> allowed(player, true))
                    .render(this::groups).fallback(player -> menus.chests().groups(player)).build());
        } catch (RuntimeException failure) {
            // Drop whatever was registered before the failure.
            for (String id : List.of("worlds", "worlds-admin", PAGE, "worlds-visit", CREATE,
                    IMPORT, TEMPLATES, GROUPS)) {
                // An id that never got registered may throw on unregister. The error is ignored so
                // the remaining ids are still removed before the original failure is rethrown.
                try { panels.unregister(id); } catch (RuntimeException ignored) { }
            }
            throw failure;
        }
    }

    /** Opens the selector at the given page and favourites mode. */
    boolean openSelector(Player player, int page, boolean onlyFavorites) {
        // A negative page becomes 0 here. The upper bound is applied later by overview, once the
        // row count is known.
        State state = state(player, false);
        state.page = Math.max(0, page);
        state.favorites = onlyFavorites;
        return open(player, "worlds", "");
    }

    boolean openAdmin(Player player, int page) {
        state(player, true).page = Math.max(0, page);
        return open(player, "worlds-admin", "");
    }

    boolean openVisits(Player player) {
        return open(player, "worlds-visit", "");
    }

    /**
     * The world is recorded before opening so that the chest fallback and an empty-argument render
     * can still find it.
     */
    boolean openWorld(Player player, String world) {
        editing.put(player.getUniqueId(), world);
        return open(player, PAGE, world);
    }

    /**
     * Reports success for any result other than NONE. Runtime failures are logged at FINE and
     * reported as false, so callers can take another route.
     */
    private boolean open(Player player, String id, String argument) {
        try {
            return panels.open(player, id, argument) != PanelOpenResult.NONE;
        } catch (RuntimeException failure) {
            plugin.owner().getLogger().log(Level.FINE, "World panel not opened: " + id, failure);
            return false;
        }
    }

    /**
     * Clears all four per-player maps. Panel session data such as pending edits and form input is
     * not touched here.
     */
    void forget(UUID player) {
        selectors.remove(player); admins.remove(player);
        selected.remove(player); editing.remove(player);
    }

    private State state(Player player, boolean admin) {
        // Picks the admin or selector map and creates a fresh State on first use, so the result is
        // never null.
        return (admin ? admins : selectors).computeIfAbsent(player.getUniqueId(), id -> new State());
    }

    /**
     * Passes only when the plugin is enabled, the player is online, the player has the use or
     * admin permission, and the matching feature switch is on. Access lambdas and every action
     * handler call this, so clicks in a panel that is still open are rejected once permission is
     * lost.
     */
    private boolean allowed(Player player, boolean admin) {
        return plugin.owner().isEnabled() && player.isOnline()
                && player.hasPermission(admin ? "vystormworlds.admin" : "vystormworlds.use")
                && Features.on(plugin.owner().getConfig(), admin ? "admin-menu.enabled" : "selector.enabled");
    }

    private Result denied(Player player) {
        return Result.error(plugin.lang().plain(player, "denied"));
    }

    /**
     * Builds one overview page. Admins see every registry world, while the selector shows the
     * player's selectable worlds arranged around favourites. Rows are then filtered by search,
     * sorted for admins only, and sliced to the current page.
     */
    private Panel overview(PanelContext context, boolean admin) {
        Player player = context.player();
        State state = state(player, admin);
        boolean favorites = Features.on(plugin.owner().getConfig(), "favorites.enabled");
        // If favourites were switched off in config while this player was in favourites-only mode,
        // the mode and page are reset so the player is not left on an empty filter.
        if (!favorites && state.favorites) { state.favorites = false; state.page = 0; }
        // Favourites are read only while the feature is on. Otherwise the set is empty and no row
        // is marked as a favourite.
        Set<String> saved = favorites ? this.favorites.read(player) : Set.of();
        List<WorldSettings> source = admin ? new ArrayList<>(plugin.registry().all())
                : WorldFavorites.arrange(menus.selectable(player), saved, state.favorites);
        // The search is a case-insensitive substring test on the name and title joined by a space.
        // For example, the search "Nether" matches a world named "nether_1".
        List<WorldsPanel.Row> rows = source.stream()
                .map(world -> row(player, world, WorldFavorites.contains(saved, world.name), admin))
                .filter(row -> (row.name() + " " + row.title()).toLowerCase(Locale.ROOT)
                        .contains(state.search.toLowerCase(Locale.ROOT)))
                .toList();
        // Only admin rows are re-sorted; the selector keeps the order produced by
        // WorldFavorites.arrange. The name tie-break keeps rows with equal player counts in a
        // fixed order. For "state", Boolean ordering puts unloaded worlds before loaded ones in
        // ascending order.
        if (admin) {
            Comparator<WorldsPanel.Row> comparator = switch (state.sort.column()) {
                case "players" -> Comparator.comparingInt(WorldsPanel.Row::players);
                case "state" -> Comparator.comparing(WorldsPanel.Row::loaded);
                default -> Comparator.comparing(WorldsPanel.Row::name);
            };
            if (state.sort.descending()) comparator = comparator.reversed();
            rows = rows.stream().sorted(comparator.thenComparing(WorldsPanel.Row::name)).toList();
        }
        // The page count is the row count divided by 9, rounded up, with a minimum of 1. For
        // example, 0 rows give 1 page and 10 rows give 2. The clamp moves a page left behind by a
        // narrowed search to the last real page; with 10 rows, page 1 is the sublist 9 to 10.
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        state.page = Math.clamp(state.page, 0, pages - 1);
        rows = rows.subList(state.page * PAGE_SIZE, Math.min(rows.size(), (state.page + 1) * PAGE_SIZE));
        // The arrival choice and trip are filled only for the selector; admin overviews pass blank
        // strings.
        return WorldsPanel.overview(context, new WorldsPanel.Overview(rows, admin,
                player.hasPermission("vystormworlds.admin"), state.favorites, selected.get(player.getUniqueId()),
                state.page, pages, state.search, state.sort,
                Actions.tps(plugin.core().compat().platform()),
                admin ? "" : menus.arrivalChoice(player),
                admin ? "" : menus.trip(player)), this, favorites);
    }

    /**
     * When there is no templates service, the visit list is empty and the player is reported as
     * not visiting.
     */
    private Panel visits(PanelContext context) {
        var service = plugin.templates();
        var trips = service == null ? List.<WorldsPanel.Trip>of() : service.open().stream()
                .map(trip -> new WorldsPanel.Trip(trip.id(), trip.terrain(), trip.seconds(), trip.inventory()))
                .toList();
        return WorldsPanel.visits(context, trips, service != null && service.visiting(context.player()), this);
    }

    @Override public Result arrival(Player player, String value) {
        if (!allowed(player, false)) return denied(player);
        // Only "spawn" and "last" are passed on to the arrival command; any other value is denied.
        if (!List.of("spawn", "last").contains(value)) return denied(player);
        menus.command(player, "arrival", value);
        return Result.ok();
    }

    /**
     * Builds one overview row. Admin rows skip the access rules and count as OK, so their locked
     * key is always blank. For other players, the access result picks the lock message key.
     */
    private WorldsPanel.Row row(Player player, WorldSettings world, boolean favorite, boolean admin) {
        World loaded = WorldManager.loaded(world.name);
        Access.Result value = admin ? Access.Result.OK : plugin.rules().access(player, world, loaded);
        String locked = switch (value) {
            case NO_PERMISSION -> "selector-locked";
            case FULL -> "selector-full"; case NO_MONEY -> "selector-too-poor";
            default -> "";
        };
        // A row shows a charge only when the world has a price, money is available and the rules
        // say this viewer pays. The price text covers three cases: with economy it is the
        // price-mode key or the unlocked key, with a price but no economy it is the offline key,
        // and a free world gets an empty string.
        boolean charge = world.price > 0 && Money.available()
                && Access.charges(world, plugin.rules().viewer(player, world));
        String price = world.price > 0 && Money.available()
                ? plugin.lang().plain(player, charge ? "selector-price-" + world.priceMode : "selector-unlocked",
                        "price", Money.format(world.price))
                : world.price > 0
                ? plugin.lang().plain(player, "economy-offline", "price", Money.format(world.price)) : "";
        String error = plugin.loadDetail(player, plugin.manager().loadError(world.name));
        // Chunk and entity counts are always zero on selector rows and on unloaded worlds. The
        // badge summary is built for admin rows only.
        return new WorldsPanel.Row(world.name, Menus.plain(world), Menus.icon(world), world.description,
                world.kind.id(), world.group, loaded != null,
                world.serverWorld || loaded != null && WorldManager.serverWorld(loaded),
                loaded == null ? 0 : loaded.getPlayers().size(), world.playerLimit,
                admin && loaded != null ? loaded.getLoadedChunks().length : 0,
                admin && loaded != null ? loaded.getEntities().size() : 0, error == null ? "" : error,
                locked, favorite, loaded != null && loaded.equals(player.getWorld()), price, charge,
                admin ? WorldBadges.summary(world, key -> plugin.lang().plain(player, key)) : "");
    }

    /**
     * Uses the picks context fallback, which gets the chest lambda, when picks exist and support
     * context. Otherwise it uses the plain per-player fallback.
     */
    private PanelSpec.Builder withChest(PanelSpec.Builder builder, WorldsPicks.Chest chest,
            Consumer<Player> fallback) {
        Menus.Picks picks = menus.picks();
        if (picks != null && picks.context()) WorldsPicks.contextFallback(builder, chest);
        else builder.fallback(fallback);
        return builder;
    }

    /**
     * Opens any registered panel id with an empty argument. For the settings page, that means the
     * world in editing is shown.
     */
    boolean openPage(Player player, String name) {
        return open(player, name, "");
    }

    private WorldMenu worldMenu() { return menus.worldMenu(); }

    /**
     * Renders the settings page for the argument world, or for the editing world when the argument
     * is blank. A world missing from the registry gets a one-line notice instead of the page.
     */
    private Panel page(PanelContext context) {
        Player player = context.player();
        String targetName = context.arg().isBlank()
                ? editing.getOrDefault(player.getUniqueId(), "") : context.arg();
        WorldSettings target = plugin.registry().get(targetName);
        if (target == null) {
            return Panel.page(context.text("section-title")).child(Ui.text(
                    context.text("world-changed", "world", targetName)).id("missing-world"));
        }
        // Stores the registry's own name so later empty-argument opens resolve to the same entry.
        editing.put(player.getUniqueId(), target.name);
        Map<String, String> values = new HashMap<>();
        // Current values of every editable property, plus the backup policy. Staged but unapplied
        // edits come separately from the session's "pending" entry.
        for (String key : Properties.KEYS) values.put(key, Properties.get(target, key));
        values.put("backup-policy", plugin.backupPolicy());
        Map<String, String> pending = WorldMenu.pending(context.session().get("pending"));
        World loaded = WorldManager.loaded(target.name);
        var picks = menus.picks();
        Set<String> allowed = new HashSet<>();
        // Collects the MenuAccess entry ids this player may use and passes them to the view.
        for (var entry : MenuAccess.ENTRIES) if (worldMenu().may(player, entry.id())) allowed.add(entry.id());
        var last = plugin.auditLog().last(target.name);
        String error = plugin.loadDetail(player, plugin.manager().loadError(target.name));
        Object storedTab = context.session().get("tab");
        // The height range shows minY to minY plus height; for example, -64 and 384 become
        // "-64..320". At most 20 player names are listed, sorted. A stored tab that is missing or
        // not a string falls back to "overview".
        WorldPage.View view = new WorldPage.View(target.name, Menus.plain(target), Menus.icon(target),
                loaded != null, target.serverWorld || loaded != null && WorldManager.serverWorld(loaded),
                plugin.manager().busy(target.name), target.kind.id(),
                target.seed == null ? "-" : target.seed.toString(),
                target.generator.none() ? "-" : target.generator.toString(),
                target.customHeight() ? target.minY + ".." + (target.minY + target.height) : "-",
                target.group, loaded == null ? 0 : loaded.getPlayers().size(),
                loaded == null ? 0 : loaded.getLoadedChunks().length,
                loaded == null ? 0 : loaded.getEntities().size(), error == null ? "" : error,
                loaded == null ? List.of() : loaded.getPlayers().stream().map(Player::getName)
                        .sorted().limit(20).toList(),
                target.spawn == null ? "-" : String.format(Locale.ROOT, "%.1f %.1f %.1f", target.spawn.x(),
                        target.spawn.y(), target.spawn.z()), Map.copyOf(values), pending,
                PendingChanges.changes(target, pending, worldMenu().worldExists()),
                plugin.registry().all().stream().map(world -> world.name).sorted().toList(),
                allowed, loaded != null && loaded.equals(player.getWorld()), picks != null && picks.world(),
                ControlLink.available(plugin), worldMenu().needsCloneConfirm(target.name),
                Features.on(plugin.owner().getConfig(), "border-events.enabled"),
                last == null ? "" : last.time() + " " + last.actor() + ": " + last.action(),
                storedTab instanceof String tab ? tab : "overview");
        // The handlers are bound to this render's world name and clone-confirm flag, so later
        // clicks act on the same world even if editing changes in between.
        return WorldPage.render(context, view, new PageHandlers(target.name, view.cloneConfirm()));
    }

    /**
     * Click handlers for the settings page. Pending edits live in the panel session; each handler
     * reads them, lets WorldMenu act on them, and writes a new copy back.
     */
    private final class PageHandlers implements WorldPage.Handlers {
        private final String world;
        private final boolean cloneConfirmShown;

        PageHandlers(String world, boolean cloneConfirmShown) {
            this.world = world;
            this.cloneConfirmShown = cloneConfirmShown;
        }

        private Map<String, String> pending(PanelAction action) {
            return WorldMenu.pending(action.session().get("pending"));
        }

        /**
         * WorldMenu.stage may change the map it is given. The map is written back whether or not
         * staging succeeded, as a LinkedHashMap that keeps insertion order.
         */
        @Override public Result stage(PanelAction action, String key, String value) {
            Map<String, String> pending = pending(action);
            Result result = worldMenu().stage(action.player(), world, pending, key, value);
            action.session().put("pending", new LinkedHashMap<>(pending));
            return result;
        }

        /**
         * Same round trip as stage. Whatever apply leaves in the map is what stays pending
         * afterwards.
         */
        @Override public Result apply(PanelAction action) {
            Map<String, String> pending = pending(action);
            Result result = worldMenu().apply(action.player(), world, pending);
            action.session().put("pending", new LinkedHashMap<>(pending));
            return result;
        }

        /**
         * Replaces the pending edits with an empty map; nothing is applied.
         */
        @Override public Result discard(PanelAction action) {
            action.session().put("pending", new LinkedHashMap<>());
            return Result.ok(plugin.lang().plain(action.player(), "page-discarded"));
        }

        /**
         * Turns the pending edits, compared against the world's current settings, into command
         * strings and passes them to WorldMenu.copy.
         */
        @Override public Result copy(PanelAction action) {
            WorldSettings target = plugin.registry().get(world);
            if (target == null) return Result.error(plugin.lang()
                    .plain(action.player(), "world-changed", "world", world));
            var changes = PendingChanges.changes(target, pending(action), worldMenu().worldExists());
            return worldMenu().copy(action.player(), PendingChanges.commands(target.name, changes));
        }

        @Override public Result tab(PanelAction action, String id) {
            // Unknown tab ids are ignored silently and still reported as success.
            if (WorldPage.TABS.contains(id)) action.session().put("tab", id);
            return Result.ok();
        }

        /**
         * Runs one page button. Most cases first ask WorldMenu.refuse under the operation's name.
         * Cases that leave the page use closeAndThen, so the follow-up runs after the panel has
         * closed.
         */
        @Override public Result run(PanelAction action, String op, Map<String, Object> raw) {
            Player player = action.player();
            var picks = menus.picks();
            Result result = switch (op) {
                case "back" -> { action.closeAndThen(p -> menus.admin(p, 0)); yield Result.ok(); }
                case "go" -> {
                    Result refusal = worldMenu().refuse(player, "go");
                    if (refusal != null) yield refusal;
                    action.closeAndThen(p -> say(p, worldMenu().go(p, world))); yield Result.ok();
                }
                case "send" -> {
                    Result refusal = worldMenu().refuse(player, "send");
                    if (refusal != null) yield refusal;
                    // With player picks available, sending goes through the picker. Otherwise a
                    // prompt asks for one name: confirming sends to it (a null name becomes an
                    // empty list) and reopens the page, cancelling reopens the page, and the last
                    // argument rechecks the send permission.
                    if (picks != null && picks.players()) yield WorldsPicks.send(worldMenu(), action, world);
                    action.closeAndThen(p -> plugin.core().dialogs().prompt(plugin.owner(), p,
                            plugin.lang().plain(p, "page-send"),
                            plugin.lang().plain(p, "page-send-question", "world", world), "",
                            name -> { say(p, worldMenu().send(p, world, name == null ? List.of() : List.of(name))); menus.world(p, world); },
                            () -> menus.world(p, world), q -> worldMenu().may(q, "send")));
                    yield Result.ok();
                }
                case "load" -> worldMenu().load(player, world);
                case "unload" -> worldMenu().unload(player, world);
                case "game-rules" -> {
                    Result refusal = worldMenu().refuse(player, "game-rules");
                    if (refusal != null) yield refusal;
                    // After game rules open, only a failed result is reported to the player.
                    action.closeAndThen(p -> { var r = worldMenu().gameRules(p, world); if (!r.success()) say(p, r); });
                    yield Result.ok();
                }
                case "dialog" -> {
                    Result refusal = worldMenu().refuse(player, "settings-dialog");
                    if (refusal != null) yield refusal;
                    action.closeAndThen(p -> WorldSection.open(plugin, p, world)); yield Result.ok();
                }
                case "info" -> {
                    Result refusal = worldMenu().refuse(player, "info");
                    if (refusal != null) yield refusal;
                    WorldSettings target = plugin.registry().get(world);
                    if (target == null) yield Result.error(plugin.lang()
                            .plain(player, "world-changed", "world", world));
                    menus.actions().info(player, target);
                    yield Result.ok(plugin.lang().plain(player, "page-info-sent"));
                }
                case "icon-hand" -> {
                    // The held item's material name is staged as the icon, for example
                    // DIAMOND_BLOCK. An empty hand stages "none".
                    Material held = player.getInventory().getItemInMainHand().getType();
                    yield stage(action, "icon", held.isAir() ? "none" : held.name());
                }
                // Stages the border centre from the player's current x and z, formatted by
                // WorldMenu.center.
                case "center-here" -> stage(action, "border-center",
                        WorldMenu.center(player.getLocation().getX(), player.getLocation().getZ()));
                // Without world picks, the pick buttons do nothing and report success. With them,
                // the refusal check uses the "apply" or "set-spawn" permission name.
                case "center-pick" -> picks == null || !picks.world() ? Result.ok()
                        : pick(action, "apply", () -> WorldsPicks.center(worldMenu(), action, world));
                case "border-start" -> worldMenu().borderStart(player, world);
                case "spawn-here" -> worldMenu().spawnHere(player, world);
                case "spawn-pick" -> picks == null || !picks.world() ? Result.ok()
                        : pick(action, "set-spawn", () -> WorldsPicks.spawn(worldMenu(), action, world));
                // The clone-confirm flag from render time decides how WorldMenu treats a missing
                // confirmation.
                case "clone" -> worldMenu().cloneWorld(player, world,
                        String.valueOf(raw.getOrDefault("clone-target", "")), cloneConfirmShown);
                case "regen" -> worldMenu().regen(player, world,
                        String.valueOf(raw.getOrDefault("regen-seed-choice", "same")),
                        String.valueOf(raw.getOrDefault("regen-seed", "")),
                        String.valueOf(raw.getOrDefault("regen-typed", "")));
                // The panel closes to admin page 0 only after a successful delete, because the
                // world's page no longer applies.
                case "delete" -> {
                    Result outcome = worldMenu().delete(player, world,
                            String.valueOf(raw.getOrDefault("delete-typed", "")));
                    if (outcome.success()) action.closeAndThen(p -> menus.admin(p, 0));
                    yield outcome;
                }
                case "templates" -> { action.closeAndThen(menus::templates); yield Result.ok(); }
                default -> denied(player);
            };
            // Every other op, including denied ones, triggers a refresh. The listed ops either
            // close the panel or hand over to a picker, so refreshing them would reopen a panel
            // the player has left.
            if (!List.of("back", "go", "send", "game-rules", "dialog", "templates", "delete",
                    "center-pick", "spawn-pick").contains(op)) action.refresh();
            return result;
        }

        /**
         * Checks the refusal under the given operation name first, and runs the picker only when
         * nothing refused.
         */
        private Result pick(PanelAction action, String operation, Supplier<Result> select) {
            Result refusal = worldMenu().refuse(action.player(), operation);
            return refusal != null ? refusal : select.get();
        }
    }

    private void say(Player player, Result result) {
        // Null results and blank messages send nothing. Success is shown in green and failure in
        // red.
        if (result == null || result.message() == null || result.message().isBlank()) return;
        plugin.core().compat().platform().sendMessage(player,
                Component.text(result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    /**
     * Restores the player's in-progress form from the session, or starts from defaults. The
     * default group is blank when new families are kept separate. Custom heights are offered only
     * when the config switch and the path support both allow them.
     */
    private Panel newWorld(PanelContext context) {
        NewWorldForm form = context.session().get("form") instanceof NewWorldForm saved ? saved
                : NewWorldForm.defaults(plugin.separateNewFamilies() ? "" : plugin.defaultGroup());
        var generators = plugin.manager().generators().choices().stream()
                .map(choice -> new AdminPages.Choice(choice.value(), context.text(
                        choice.preset() ? "generator-preset" : "generator-plugin", "name", choice.label())))
                .toList();
        boolean heights = Features.on(plugin.owner().getConfig(), "build-height.enabled")
                && plugin.manager().paths().customHeights();
        return AdminPages.newWorld(context, form, worldMenu().check(form), generators, heights, pageHandlers);
    }

    /**
     * Lists candidate folders whose names are not already used. The chosen type defaults to
     * "detected" and the group to the default group until the player changes them.
     */
    private Panel imports(PanelContext context) {
        var folders = plugin.manager().paths().candidates(plugin.usedNames()).stream()
                .map(folder -> new AdminPages.Folder(folder.name(), folder.kind().id(), folder.legacy()))
                .toList();
        String type = context.session().get("import-type") instanceof String saved ? saved : "detected";
        String group = context.session().get("import-group") instanceof String saved ? saved : plugin.defaultGroup();
        return AdminPages.imports(context, folders, type, group, pageHandlers);
    }

    private Panel templates(PanelContext context) {
        var service = plugin.templates();
        // With no templates service, an empty list is shown.
        var choices = service == null ? List.<AdminPages.Template>of() : service.all().stream()
                .map(choice -> new AdminPages.Template(choice.id(), choice.terrain(), choice.seconds(),
                        choice.inventory(), choice.enabled())).toList();
        return AdminPages.templates(context, choices,
                Features.on(plugin.owner().getConfig(), "templates.enabled"), pageHandlers);
    }

    /**
     * "groups.enabled" counts as true when unset, and the separate-group list is shown joined with
     * ", ".
     */
    private Panel groups(PanelContext context) {
        return AdminPages.groups(context, PageChests.groupMap(plugin),
                plugin.owner().getConfig().getBoolean("groups.enabled", true),
                String.join(", ", plugin.owner().getConfig().getStringList("groups.separate")),
                pageHandlers);
    }

    /**
     * Shared handlers for the create, import, templates and groups pages. Form input lives in the
     * panel session, so it survives refreshes and reopening.
     */
    private final AdminPages.Handlers pageHandlers = new AdminPages.Handlers() {
        @Override public Result form(PanelAction action, String field, Object value) {
            switch (field) {
                // Import choices are stored as plain strings. Any other field is merged into the
                // creation form, starting from defaults if the session holds none.
                case IMPORT_TYPE, IMPORT_GROUP -> action.session().put(field, String.valueOf(value));
                default -> {
                    NewWorldForm form = action.session().get(FORM) instanceof NewWorldForm saved ? saved
                            : NewWorldForm.defaults(plugin.separateNewFamilies() ? "" : plugin.defaultGroup());
                    action.session().put(FORM, form.with(Map.of(field, value)));
                }
            }
            return Result.ok();
        }

        @Override public Result submit(PanelAction action, String op, Map<String, Object> values) {
            Player player = action.player();
            return switch (op) {
                case "create" -> {
                    // Merges the submitted values into the saved form and stores it before
                    // creating, so a failed create leaves the input in place. On success, the new
                    // world's page opens only if the registry holds the lowercased name; otherwise
                    // the page refreshes.
                    NewWorldForm form = (action.session().get(FORM) instanceof NewWorldForm saved ? saved
                            : NewWorldForm.defaults(plugin.separateNewFamilies() ? "" : plugin.defaultGroup()))
                            .with(values);
                    action.session().put(FORM, form);
                    Result result = worldMenu().create(player, form);
                    String created = form.name().toLowerCase(Locale.ROOT);
                    if (result.success() && plugin.registry().contains(created)) action.closeAndThen(p -> menus.world(p, created));
                    else action.refresh(); yield result;
                }
                case "template-create" -> {
                    Object seconds = values.get("template-seconds");
                    // A numeric duration becomes whole seconds, so 90.0 becomes "90". Any other
                    // value goes through String.valueOf, and a missing value becomes "null".
                    String raw = seconds instanceof Number number ? Long.toString(number.longValue()) : String.valueOf(seconds);
                    Result result = menus.chests().templateCreate(player,
                            String.valueOf(values.getOrDefault("template-id", "")),
                            String.valueOf(values.getOrDefault("template-terrain", "flat")),
                            raw, String.valueOf(values.getOrDefault("template-inventory", "locked")));
                    action.refresh(); yield result;
                }
                default -> denied(player);
            };
        }

        @Override public Result go(PanelAction action, String op, String id) {
            Player player = action.player();
            return switch (op) {
                case "admin" -> { action.closeAndThen(p -> menus.admin(p, 0)); yield Result.ok(); }
                case "copy" -> worldMenu().copy(player, List.of(id));
                case "import" -> {
                    // The import uses the session choices. A missing group is sent as an empty
                    // string here.
                    Result result = worldMenu().importFolder(player, id,
                            action.session().get(IMPORT_TYPE) instanceof String saved ? saved : "detected",
                            action.session().get(IMPORT_GROUP) instanceof String saved ? saved : "");
                    action.refresh(); yield result;
                }
                case "duration" -> { action.closeAndThen(p -> menus.chests().templateDuration(p, id)); yield Result.ok(); }
                case "retire" -> { action.closeAndThen(p -> worldMenu().template(p, "retire", id)); yield Result.ok(); }
                // "open" and "close" are passed as-is as the template action, and the page stays
                // open and refreshes.
                case "open", "close" -> { Result result = worldMenu().template(player, op, id); action.refresh(); yield result; }
                default -> denied(player);
            };
        }
    };

    /**
     * Applies one overview control change. The selection is checked against the registry for
     * admins, or against the player's selectable worlds otherwise. Changing search, favourites or
     * sort resets the page to 0.
     */
    @Override public Result state(Player player, boolean admin, String key, String value) {
        if (!allowed(player, admin)) return denied(player);
        State state = state(player, admin);
        switch (key) {
            case "selected" -> {
                if (admin ? !plugin.registry().contains(value) : menus.selectable(player).stream()
                        .noneMatch(world -> world.name.equals(value)))
                    return Result.error(plugin.lang().plain(player, "world-changed", "world", value));
                selected.put(player.getUniqueId(), value);
            }
            case "page" -> state.page = Math.max(0, Integer.parseInt(value));
            case "search" -> { state.search = value; state.page = 0; }
            // Favourites-only turns on only when the feature is enabled and the value parses as
            // true (case-insensitively). The choice is saved through WorldFavorites only while the
            // feature is enabled.
            case "favorites" -> { state.favorites = Features.on(plugin.owner().getConfig(), "favorites.enabled")
                    && Boolean.parseBoolean(value);
                if (Features.on(plugin.owner().getConfig(), "favorites.enabled"))
                    favorites.filtered(player, state.favorites); state.page = 0; }
            case "sort" -> {
                // The value must be exactly "column:descending" with a known column. For example,
                // "players:true" sorts by player count, highest first.
                String[] parts = value.split(":");
                if (parts.length != 2 || !List.of("name", "players", "state").contains(parts[0])) return denied(player);
                state.sort = new Ui.Sort(parts[0], Boolean.parseBoolean(parts[1])); state.page = 0;
            }
            default -> { return denied(player); }
        }
        return Result.ok();
    }

    /**
     * Checks run in this order: admin access, registry error, world exists, known key, feature
     * block. A false return from setProperty is reported as a bad value, using the localized "w-"
     * key label.
     */
    @Override public Result set(Player player, String world, String key, String value) {
        if (!allowed(player, true)) return denied(player);
        if (plugin.registry().error() != null) return Result.error(plugin.lang()
                .plain(player, "registry-broken", "error", plugin.registry().error()));
        WorldSettings settings = plugin.registry().get(world);
        if (settings == null) return Result.error(plugin.lang().plain(player, "world-changed", "world", world));
        if (!Properties.KEYS.contains(key)) return denied(player);
        if (Features.blocks(plugin.owner().getConfig(), settings, key, value))
            return Result.error(plugin.lang().plain(player, "feature-off"));
        return menus.actions().setProperty(player, settings, key, value) ? Result.ok()
                : Result.error(plugin.lang().plain(player, "bad-value", "key",
                        plugin.lang().plain(player, "w-" + key), "value", value));
    }

    /**
     * Toggles a favourite only for a world the player could select. The toggle's return value
     * picks the added or removed message.
     */
    @Override public Result favorite(Player player, String world) {
        if (!allowed(player, false)) return denied(player);
        if (!Features.on(plugin.owner().getConfig(), "favorites.enabled"))
            return Result.error(plugin.lang().plain(player, "feature-off"));
        WorldSettings settings = menus.selectable(player).stream().filter(value -> value.name.equals(world))
                .findFirst().orElse(null);
        if (settings == null) return Result.error(plugin.lang().plain(player, "world-changed", "world", world));
        boolean added = favorites.toggle(player, world);
        return Result.ok(plugin.lang().plain(player, added ? "favorite-added" : "favorite-removed",
                "world", Menus.plain(settings)));
    }

    @Override public boolean canTravel(Player player, String world) {
        // A destination that the selector does not resolve counts as not travelable.
        WorldSettings selected = menus.selectorDestination(player, world);
        return selected != null && menus.canTravel(player, selected);
    }

    /**
     * Ops in the list need only selector access. Every other op, including unknown ones, needs
     * admin access. Visit ops run before the world lookup because they do not name a registry
     * world.
     */
    @Override public void go(Player player, String op, String world) {
        boolean admin = !List.of("hub", "travel", "travel-spawn", "spawn", "selector",
                "visits", "visit", "leave").contains(op);
        if (!allowed(player, admin)) { plugin.lang().send(player, "denied"); return; }
        if (op.equals("visits")) { menus.visits(player); return; }
        if (op.equals("visit")) { menus.command(player, "visit", world); return; }
        if (op.equals("leave")) { menus.command(player, "leave"); return; }
        WorldSettings settings = world.isEmpty() ? null : plugin.registry().get(world);
        // A non-empty world name must still be in the registry, otherwise the player is told it
        // changed. An empty name leaves settings null.
        if (!world.isEmpty() && settings == null) {
            plugin.lang().send(player, "world-changed", "world", world); return;
        }
        switch (op) {
            case "travel", "travel-spawn" -> {
                // The world is also checked against the player's selectable list. "travel" passes
                // true to selectorTravel and "travel-spawn" passes false.
                if (menus.selectable(player).stream().noneMatch(value -> value.name.equals(world))) {
                    plugin.lang().send(player, "world-changed", "world", world); return; }
                menus.actions().selectorTravel(player, settings, op.equals("travel")); }
            case "hub" -> menus.hub(player);
            // Sends the player to the spawn of the world they are standing in. The teleport
            // outcome is ignored.
            case "spawn" -> plugin.teleports().send(player, Teleports.spawn(player.getWorld(),
                    plugin.settings(player.getWorld())), ok -> { });
            case "selector" -> menus.selector(player, 0);
            case "admin" -> menus.admin(player, 0);
            case "edit" -> menus.world(player, world);
            case "create" -> menus.newWorld(player);
            case "import" -> menus.imports(player);
            case "templates" -> menus.templates(player);
            case "groups" -> menus.groups(player);
            case "reload" -> { var result = menus.worldMenu().reload(player); if (!result.success()) say(player, result); }
            case "list" -> menus.actions().list(player);
            case "config" -> player.performCommand("vadmin config " + plugin.owner().getName());
            case "dialog" -> WorldSection.open(plugin, player, world);
            case "setspawn" -> {
                // Only allowed while standing in the target world.
                if (!player.getWorld().equals(WorldManager.loaded(world))) {
                    plugin.lang().send(player, "stand-in-world", "world", world); return;
                }
                player.performCommand("worlds setspawn"); menus.world(player, world);
            }
            case "admin-travel" -> {
                World destination = WorldManager.loaded(world);
                // Admin travel only goes to a world that is already loaded.
                if (destination == null) { plugin.lang().send(player, "not-loaded", "world", world); return; }
                menus.actions().go(player, settings, destination, false);
            }
            case "load", "unload", "regen", "delete" -> {
                // Runs as a player command. Only load and unload reopen the world's page
                // afterwards.
                player.performCommand("worlds " + op + " " + world);
                if (op.equals("load") || op.equals("unload")) menus.world(player, world); }
            case "border-start" -> {
                // Border events and the border feature must both be on, and start must succeed.
                // The page is reopened in every branch.
                if (!Features.on(plugin.owner().getConfig(), "border-events.enabled"))
                    plugin.lang().send(player, "feature-off");
                else if (!Features.on(plugin.owner().getConfig(), "border.enabled"))
                    plugin.lang().send(player, "feature-needs", "switch", "border.enabled",
                            "name", plugin.lang().plain(player, Features.labelKey("border.enabled")));
                else if (!plugin.borders().start(settings)) plugin.lang().send(player, "border-no-size", "world", world);
                menus.world(player, world); }
            // A cancelled prompt does nothing.
            case "clone" -> plugin.core().dialogs().prompt(plugin.owner(), player,
                    plugin.lang().plain(player, "w-clone"),
                    plugin.lang().plain(player, "clone-question", "world", world), world + "_copy",
                    target -> { if (allowed(player, true)) player.performCommand("worlds clone " + world
                            + " " + target.strip()); }, () -> { }, p -> allowed(p, true));
            // Any other admin op does nothing.
            default -> { }
        }
    }
}
