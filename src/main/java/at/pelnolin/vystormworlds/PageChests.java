/*
 * Builds the chest menus for world administration: one page per world with a row of tabs, plus
 * paged lists of importable folders, visit templates and world groups. Each screen is a fresh
 * 54-slot Menus.Menu whose slots get an item and an optional click handler through put. A handler
 * re-reads the world's current settings, runs an action through WorldMenu, reports the Result with
 * say, and redraws the page through after. On the world page an optional context object carries
 * the chosen tab under "tab" and a map of staged edits under "pending" between redraws; committing
 * a value with setNow drops that key from the staged map. Prompts and confirmations close the
 * chest first, and cancelling reopens the page the player came from.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.SingleOptionDialogInput;
import Vystorm.vystorm_core.panel.Result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Renders the worlds page and the utility lists it walks through. */
final class PageChests {
    /** Material names of the tab icons, in {@link WorldPage#TABS} order. */
    static final List<String> TAB_ICONS = List.of("BOOK", "IRON_SWORD", "COMPASS", "OAK_DOOR", "IRON_BARS",
            "RED_BED", "STRUCTURE_VOID", "TNT");

    /**
     * The plugin gives access to language text, the compat platform, dialogs, the registry and the
     * managers; menus draws shared items and the admin screens; menu holds the permission checks
     * and the world actions that every button calls.
     */
    private final FullMode plugin;
    private final Menus menus;
    private final WorldMenu menu;

    /**
     * Only stores references; nothing is drawn until one of the page methods runs.
     */
    PageChests(FullMode plugin, Menus menus, WorldMenu menu) {
        this.plugin = plugin;
        this.menus = menus;
        this.menu = menu;
    }

    /**
     * Resolves a language key to plain text for this player, with the extra arguments passed as
     * name and value pairs, as every call here passes them.
     */
    private String text(Player player, String key, Object... args) {
        return plugin.lang().plain(player, key, args);
    }

    /**
     * Sets italics off unless the component already sets them, because the client shows custom
     * item names and lore in italics by default.
     */
    private static Component flat(Component value) {
        return value.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /**
     * Builds a named item whose name is yellow and whose lore lines are gray, except that the last
     * line turns yellow when there are at least two lines. That last line is usually the click
     * hint. Example: four lore lines give rows 0 to 2 gray and row 3 yellow, while a single line
     * stays gray. An empty lore list sets an empty lore.
     */
    private ItemStack stack(Material material, String name, List<String> lore, boolean glow) {
        ItemStack item = new ItemStack(material);
        PlatformCompatInterface platform = plugin.core().compat().platform();
        // Name, lore and glint are all written inside one editMeta call, so the item gets its meta
        // in a single edit.
        platform.editMeta(item, meta -> {
            platform.displayName(meta, flat(Component.text(name, NamedTextColor.YELLOW)));
            List<Component> rows = new ArrayList<>();
            // The colour test needs the index, so this is a counted loop and not a for-each.
            for (int i = 0; i < lore.size(); i++) {
                rows.add(flat(Component.text(lore.get(i),
                        i == lore.size() - 1 && lore.size() > 1 ? NamedTextColor.YELLOW : NamedTextColor.GRAY)));
            }
            platform.lore(meta, rows);
            // Glow forces the enchantment glint without adding an enchantment; the world page uses
            // it to mark the selected tab and the apply button.
            if (glow) {
                meta.setEnchantmentGlintOverride(true);
            }
        });
        return item;
    }

    /** Creates a 54-slot page chest. */
    private Menus.Menu chest(Player player, String titleKey, Object... args) {
        // The holder is created before the inventory so it can be passed as the inventory's
        // holder. The inventory is then stored back on it, so each refers to the other.
        Menus.Menu holder = new Menus.Menu();
        holder.inventory = plugin.core().compat().platform()
                .createInventory(holder, 54, plugin.lang().component(player, titleKey, args));
        return holder;
    }

    /** Reports a result's message, green on success and red otherwise. */
    private void say(Player player, Result result) {
        // A null result means nothing to report.
        if (result == null) {
            return;
        }
        String message = result.message();
        // When the message is empty, the result's field values are joined with spaces and used
        // instead, so a result that carries only fields still prints something.
        if ((message == null || message.isBlank()) && !result.fields().isEmpty()) {
            message = String.join(" ", result.fields().values());
        }
        // Nothing is sent when both the message and the fields are empty.
        if (message == null || message.isBlank()) {
            return;
        }
        plugin.core().compat().platform().sendMessage(player, Component.text(message,
                result.success() ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    /** One world's page, on the requested tab, with edits staged into {@code context}. */
    void world(Player player, String world, String requestedTab, Object context) {
        // The "world-page" permission is tested on every draw, including redraws after a click, so
        // a player who loses it gets "denied" on the next redraw.
        if (!menu.may(player, "world-page")) {
            plugin.lang().send(player, "denied");
            return;
        }
        WorldSettings w = menu.world(world);
        // The world may have been removed since the button that led here was drawn; the player
        // then lands on the first admin page.
        if (w == null) {
            menus.adminChest(player, 0);
            return;
        }
        // The tab is chosen in this order: an explicit requested tab, then the tab saved in the
        // context, then "overview". Example: requestedTab null with "border" saved gives "border";
        // a saved value that is not a String gives "overview".
        Object saved = context == null ? null : WorldsPicks.get(context, "tab");
        String tab = requestedTab != null ? requestedTab
                : (saved instanceof String value ? value : "overview");
        // Any name outside WorldPage.TABS falls back to the overview, so stale or mistyped tab ids
        // never reach the switch.
        if (!WorldPage.TABS.contains(tab)) {
            tab = "overview";
        }
        // Saving the tab lets a later redraw that passes no tab stay on the same one.
        if (context != null) {
            WorldsPicks.put(context, "tab", tab);
        }
        // tab is reassigned above, so lambdas cannot capture it; page is an effectively final copy
        // that every click handler below uses.
        String page = tab;
        Menus.Menu chest = chest(player, "world-title", "world", w.name);
        // loaded is null when the world is registered but not loaded. Many buttons below appear
        // only for one of the two states.
        World loaded = WorldManager.loaded(w.name);

        // Each case fills only slots 4 to 23 of the upper area; slots 6 to 8 and the bottom row
        // are filled after the switch on every tab.
        switch (tab) {
            case "rules" -> {
                // slot++ spreads the seven toggles over slots 10 to 16, in the order of the list.
                int slot = 10;
                for (String flag : List.of("pvp", "monsters", "animals", "hunger",
                        "fly", "keep-spawn-loaded", "autoload")) {
                    flip(chest, player, w, slot++, flag, page, context);
                }
                // The cycling settings take slots 19 to 23 of the next row, each with its own
                // fixed list of choices.
                cycle(chest, player, w, 19, Material.IRON_SWORD, "game-mode",
                        WorldsPanel.CHOICES.get("game-mode"), page, context);
                cycle(chest, player, w, 20, Material.ZOMBIE_HEAD, "difficulty",
                        WorldsPanel.CHOICES.get("difficulty"), page, context);
                cycle(chest, player, w, 21, Material.CLOCK, "time-lock", WorldSettings.TIME_LOCKS, page, context);
                cycle(chest, player, w, 22, Material.WATER_BUCKET, "weather-lock", WorldSettings.WEATHER_LOCKS,
                        page, context);
                // The respawn choices are "none", "vanilla" and every other registered world.
                cycle(chest, player, w, 23, Material.RED_BED, "respawn-world", worlds(w, true), page, context);
            }
            case "travel" -> {
                // The travel tab lays out text prompts in slots 10, 11 and 13, the icon in 12, the
                // nether and end pickers in 14 and 15, and a toggle in 16.
                prompt(chest, player, w, 10, Material.NAME_TAG, "display-name", page, context);
                prompt(chest, player, w, 11, Material.WRITABLE_BOOK, "description", page, context);
                // The icon button shows the stored icon and the equivalent command with HAND as
                // its value; a click commits immediately instead of staging.
                chest.put(12, stack(Menus.icon(w), text(player, "w-icon"),
                        List.of(value(player, w, "icon"),
                                text(player, "w-icon-lore"), PendingChanges.command(w.name, "icon", "HAND")), false),
                        (v, c) -> {
                            // The held item is read from the clicker at click time, not from the
                            // player who opened the chest; an empty hand stores "none".
                            Material hand = v.getInventory().getItemInMainHand().getType();
                            after(v, w.name, page, context, setNow(v, context, w.name, "icon",
                                    hand.isAir() ? "none" : hand.name()));
                        });
                prompt(chest, player, w, 13, Material.ENDER_CHEST, "group", page, context);
                // Nether and end choices start with "none" and "auto", then list every other
                // world.
                cycle(chest, player, w, 14, Material.OBSIDIAN, "nether", worlds(w, false), page, context);
                cycle(chest, player, w, 15, Material.END_PORTAL_FRAME, "end", worlds(w, false), page, context);
                flip(chest, player, w, 16, "remember-position", page, context);
            }
            case "access" -> {
                // Access controls: two toggles, a price prompt and its mode, a player limit, and
                // the send button in slot 16.
                flip(chest, player, w, 10, "hidden", page, context);
                flip(chest, player, w, 11, "permission", page, context);
                prompt(chest, player, w, 12, Material.GOLD_INGOT, "price", page, context);
                cycle(chest, player, w, 13, Material.GOLD_NUGGET, "price-mode", WorldSettings.PRICE_MODES,
                        page, context);
                prompt(chest, player, w, 14, Material.PLAYER_HEAD, "player-limit", page, context);
                // A null handler makes this an information item that shows the entry permission
                // node and does nothing when clicked.
                chest.put(22, stack(Material.IRON_DOOR,
                        text(player, "page-entry-node", "node", Access.permission(w.name)),
                        List.of(text(player, "w-permission-desc")), false), null);
                // Sending players needs the world loaded, since there is nowhere to send them
                // otherwise.
                if (loaded != null && menu.may(player, "send")) {
                    send(chest, player, w, 16, page, context);
                }
            }
            case "border" -> {
                // The border size and centre prompts always appear; the centre shortcuts below
                // appear only when the player stands in this world.
                prompt(chest, player, w, 10, Material.IRON_BARS, "border", page, context);
                prompt(chest, player, w, 11, Material.COMPASS, "border-center", page, context);
                // here is true only when the world is loaded and the viewer is standing in it.
                boolean here = loaded != null && player.getWorld().equals(loaded);
                if (here && menu.may(player, "apply")) {
                    // The lore shows the centre taken from the player's position at draw time, but
                    // the click recomputes it from the clicker's position at click time, so moving
                    // between drawing and clicking uses the new spot.
                    chest.put(12, stack(Material.COMPASS, text(player, "page-center-here"),
                            List.of(text(player, "page-center-here-desc"),
                                    PendingChanges.command(w.name, "border-center",
                                            WorldMenu.center(player.getLocation().getX(), player.getLocation().getZ()))),
                            false), (v, c) -> after(v, w.name, page, context, setNow(v, context, w.name,
                            "border-center", WorldMenu.center(v.getLocation().getX(), v.getLocation().getZ()))));
                }
                // Picking a centre in the world needs the context, which the pick flow writes
                // into, and the world pick mode to be enabled in the menus.
                if (here && menu.may(player, "apply") && context != null && plugin.menus().picks().world()) {
                    chest.put(13, stack(Material.SPYGLASS, text(player, "page-center-pick"),
                            List.of(text(player, "page-center-pick-desc")), false), (v, c) -> {
                                v.closeInventory();
                                WorldsPicks.center(menu, v, w.name, context);
                            });
                }
                prompt(chest, player, w, 14, Material.CLOCK, "border-event", page, context);
                // The border start button needs a loaded world, a border size above zero, the
                // permission and the "border-events.enabled" config feature, all tested at draw
                // time.
                if (loaded != null && w.border > 0 && menu.may(player, "border-start")
                        && Features.on(plugin.owner().getConfig(), "border-events.enabled")) {
                    // The click asks for confirmation first; yes starts the border event and
                    // redraws, no only redraws the page.
                    chest.put(16, stack(Material.TARGET, text(player, "page-border-start"),
                            List.of(text(player, "w-border-start-lore"), text(player, "page-click-confirm")),
                            false), (v, c) -> confirm(v, text(v, "w-border-start"), text(v, "w-border-start-lore"),
                            () -> after(v, w.name, page, context, menu.borderStart(v, w.name)),
                            () -> world(v, w.name, page, context)));
                }
            }
            case "spawn" -> {
                // Slot 4 shows the stored spawn, formatted by spawnText, or "-" when none is set.
                chest.put(4, stack(Material.RED_BED, text(player, "page-tab-spawn"),
                        List.of(text(player, "page-spawn-now", "spawn", spawnText(w))), false), null);
                if (menu.may(player, "set-spawn")) {
                    // The set-spawn button is drawn whether or not the player is in the world;
                    // only its lore changes, telling them to stand in it. The click always calls
                    // spawnHere.
                    boolean here = loaded != null && player.getWorld().equals(loaded);
                    chest.put(11, stack(Material.LODESTONE, text(player, "page-spawn-here"),
                            List.of(here ? text(player, "w-set-spawn-lore")
                                            : text(player, "stand-in-world", "world", w.name), "/worlds setspawn"),
                            false), (v, c) -> after(v, w.name, page, context, menu.spawnHere(v, w.name)));
                    if (here && context != null && plugin.menus().picks().world()) {
                        chest.put(13, stack(Material.SPYGLASS, text(player, "page-spawn-pick"),
                                List.of(text(player, "page-spawn-pick-desc")), false), (v, c) -> {
                                    v.closeInventory();
                                    WorldsPicks.spawn(menu, v, w.name, context);
                                });
                    }
                }
                // Teleporting needs the world loaded.
                if (loaded != null && menu.may(player, "go")) {
                    go(chest, player, w, 15);
                }
            }
            case "copies" -> {
                if (menu.may(player, "clone")) {
                    // The clone button's lore shows the clone command with the default target
                    // name, which is the world name plus "_copy".
                    chest.put(11, stack(Material.STRUCTURE_VOID, text(player, "w-clone"),
                            List.of(text(player, "w-clone-lore"),
                                    DangerZone.command(DangerZone.Kind.CLONE, w.name, null, w.name + "_copy", false),
                                    text(player, "page-click-name")), false), (v, c) -> {
                                v.closeInventory();
                                plugin.dialogs().prompt(plugin.owner(), v, text(v, "w-clone"),
                                        text(v, "clone-question", "world", w.name), w.name + "_copy", name -> {
                                            // When needsCloneConfirm holds, the player sees how
                                            // many are inside and must confirm; the boolean passed
                                            // to cloneWorld records which path was taken.
                                            if (menu.needsCloneConfirm(w.name)) {
                                                confirm(v, text(v, "w-clone"),
                                                        text(v, "page-clone-players", "players", playersIn(w.name)),
                                                        () -> after(v, w.name, page, context,
                                                                menu.cloneWorld(v, w.name, name, true)),
                                                        () -> world(v, w.name, page, context));
                                            } else {
                                                after(v, w.name, page, context, menu.cloneWorld(v, w.name, name, false));
                                            }
                                        }, () -> world(v, w.name, page, context), p -> menu.may(p, "clone"));
                            });
                }
                if (menu.may(player, "templates")) {
                    chest.put(15, stack(Material.SPYGLASS, text(player, "page-templates"),
                            List.of(text(player, "page-templates-desc"), "/worlds template list"), false),
                            (v, c) -> templates(v));
                }
            }
            case "danger" -> {
                // A world counts as a server world when its settings mark it so or when the loaded
                // world is one; such worlds get no unload, regen or delete button.
                boolean server = w.serverWorld || (loaded != null && WorldManager.serverWorld(loaded));
                if (server) {
                    // Slot 4 then only explains why the dangerous actions are missing.
                    chest.put(4, stack(Material.BEDROCK, text(player, "page-tab-danger"),
                            List.of(text(player, "server-world", "world", w.name)), false), null);
                }
                // The unload text switches on whether players are inside. The count is read once
                // for the lore and again when clicked, so the confirmation shows the current
                // number.
                if (loaded != null && !server && menu.may(player, "unload")) {
                    chest.put(10, stack(Material.RED_CONCRETE, text(player, "page-unload"),
                            List.of(text(player, playersIn(w.name) > 0 ? "page-unload-players" : "panel-unload-confirm",
                                            "world", w.name, "players", playersIn(w.name)),
                                    "/worlds unload " + w.name, text(player, "page-click-confirm")), false),
                            (v, c) -> confirm(v, text(v, "w-unload"), text(v,
                                            playersIn(w.name) > 0 ? "page-unload-players" : "panel-unload-confirm",
                                            "world", w.name, "players", playersIn(w.name)),
                                    () -> after(v, w.name, page, context, menu.unload(v, w.name)),
                                    () -> world(v, w.name, page, context)));
                }
                // Load and unload both use slot 10 but never clash, since one needs the world
                // loaded and the other unloaded.
                if (loaded == null && menu.may(player, "load")) {
                    load(chest, player, w, 10, page, context);
                }
                // Regenerating is two prompts in a row: first the seed, then the typed world name
                // that confirms it.
                if (!server && menu.may(player, "regen")) {
                    chest.put(12, stack(Material.TNT, text(player, "page-regen"),
                            List.of(text(player, "page-regen-confirm", "world", w.name, "players", playersIn(w.name)),
                                    DangerZone.command(DangerZone.Kind.REGEN, w.name, "same", null, false),
                                    text(player, "page-click-name")), false), (v, c) -> {
                                v.closeInventory();
                                plugin.dialogs().prompt(plugin.owner(), v, text(v, "regen-title", "world", w.name),
                                        text(v, "page-seed-question"), "same", answer -> {
                                            // The answer maps to a seed mode: empty or "same" in
                                            // any case gives "same", "random" gives "random",
                                            // anything else gives "own", and the stripped text
                                            // goes along as the seed. Example: " 12345 " gives
                                            // mode "own" with text "12345".
                                            String text = answer == null ? "" : answer.strip();
                                            String seed = text.equalsIgnoreCase("same") || text.isEmpty() ? "same"
                                                    : text.equalsIgnoreCase("random") ? "random" : "own";
                                            // The name prompt runs only after a seed answer;
                                            // cancelling it prints "cancelled" and redraws the
                                            // page.
                                            typedName(v, "regen-title", "regen-question", w.name, name ->
                                                            after(v, w.name, page, context,
                                                                    menu.regen(v, w.name, seed, text, name)),
                                                    page, context);
                                        }, () -> world(v, w.name, page, context), p -> menu.may(p, "regen"));
                            });
                }
                // Deleting asks only for the typed name, which menu.delete receives together with
                // the world name.
                if (!server && menu.may(player, "delete")) {
                    chest.put(14, stack(Material.LAVA_BUCKET, text(player, "page-delete"),
                            List.of(text(player, "page-delete-confirm", "world", w.name, "players", playersIn(w.name)),
                                    DangerZone.command(DangerZone.Kind.DELETE, w.name, null, null, false),
                                    text(player, "page-click-name")), false), (v, c) -> {
                                v.closeInventory();
                                typedName(v, "delete-title", "delete-question", w.name,
                                        name -> after(v, w.name, page, context, menu.delete(v, w.name, name)), page, context);
                            });
                }
                // The scheduled reset interval and its seed mode sit on the second row of this
                // tab.
                prompt(chest, player, w, 19, Material.CLOCK, "reset", page, context);
                cycle(chest, player, w, 20, Material.WHEAT_SEEDS, "reset-seed", List.of("same", "random"),
                        page, context);
            }
            // Any valid tab without its own case, "overview" among them, is drawn by overview.
            default -> overview(chest, player, w, loaded, page, context);
        }

        // The bottom row holds back in slot 45 and one button per tab from slot 46, so tab i sits
        // in slot 46 + i. TAB_ICONS must have an entry for every tab in the same order, and eight
        // tabs fill slots 46 to 53 exactly. The selected tab glows, and clicking a tab redraws
        // with that tab requested.
        chest.put(45, menus.item(player, Material.ARROW, "page-back", null), (v, c) -> menus.admin(v, 0));
        for (int i = 0; i < WorldPage.TABS.size(); i++) {
            String id = WorldPage.TABS.get(i);
            chest.put(46 + i, stack(Material.valueOf(TAB_ICONS.get(i)), text(player, "page-tab-" + id),
                    List.of(), id.equals(page)), (v, c) -> world(v, w.name, id, context));
        }

        // Staged changes can be applied or discarded from every tab.
        Map<String, String> pending = context == null ? Map.of()
                : WorldMenu.pending(WorldsPicks.get(context, "pending"));
        // Without a context there is nothing staged, so the map is empty. Otherwise the staged
        // values are compared with the world's stored settings to list what would change.
        List<PendingChanges.Change> changes = PendingChanges.changes(w, pending, menu.worldExists());
        // Apply and discard appear only when something differs and the player may apply.
        if (!changes.isEmpty() && menu.may(player, "apply")) {
            // The ledger is one text with a line per change, giving the setting's label and its
            // before and after values; it fills the lore of both buttons and the confirmation
            // body.
            String ledger = PendingChanges.summary(changes, change -> text(player, "page-change",
                    "key", text(player, WorldMenu.label(change.key())),
                    "before", PendingChanges.show(change.before()),
                    "after", PendingChanges.show(change.after())));
            // The apply button shows the count and glows. The confirmation re-reads the staged map
            // when yes is clicked instead of using the map drawn here, so edits made meanwhile are
            // included.
            chest.put(6, stack(Material.LIME_DYE, text(player, "page-apply", "count", changes.size()),
                    List.of(ledger, text(player, "page-click-confirm")), true), (v, c) ->
                    confirm(v, text(v, "page-apply-title", "world", w.name),
                            text(v, "page-apply-text", "changes", ledger),
                            () -> {
                                // staged is the map taken from the context at the moment yes is
                                // clicked.
                                Map<String, String> staged = WorldMenu.pending(WorldsPicks.get(context, "pending"));
                                Result result = menu.apply(v, w.name, staged);
                                // After apply returns, a new LinkedHashMap holding whatever staged
                                // then contains is stored back as the pending entry, before the
                                // page is redrawn.
                                WorldsPicks.put(context, "pending", new LinkedHashMap<>(staged));
                                after(v, w.name, page, context, result);
                            }, () -> world(v, w.name, page, context)));
            // Discarding replaces the staged map with an empty one and redraws with a success
            // note, so both buttons disappear.
            chest.put(7, stack(Material.BARRIER, text(player, "page-discard"), List.of(ledger), false), (v, c) -> {
                WorldsPicks.put(context, "pending", new LinkedHashMap<>());
                after(v, w.name, page, context, Result.ok(text(v, "page-discarded")));
            });
        }

        // The newest audit entry for this world, if any, is shown in slot 8 as time and actor,
        // followed by the action.
        AuditLog.Line last = plugin.auditLog().last(w.name);
        if (last != null) {
            chest.put(8, stack(Material.PAPER, text(player, "page-last-title"),
                    List.of(last.time() + " " + last.actor(), last.action()), false), null);
        }
        // The chest opens before any pending result is reported, so the message arrives with the
        // new page.
        player.openInventory(chest.inventory);
        if (context != null) {
            // Any result held in the context is handed to say for this player.
            WorldsPicks.result(context, result -> say(player, result));
        }
    }

    /** Overview tab: world facts, the players inside and quick actions. */
    private void overview(Menus.Menu chest, Player player, WorldSettings w, World loaded, String page, Object context) {
        // The load error, if any, is turned into player-facing detail and shown as the last fact
        // line.
        String error = plugin.loadDetail(player, plugin.manager().loadError(w.name));
        // Facts are gathered in a fixed order. The state reads busy before loaded. The height
        // range shows only for a custom height, as minY to minY plus height. Example: minY -64
        // with height 384 gives "-64..320". Players, chunks and entities are 0 for an unloaded
        // world.
        List<String> facts = new ArrayList<>(List.of(
                text(player, "create-type") + ": " + text(player, "kind-" + w.kind.id()),
                text(player, "panel-state") + ": " + text(player, plugin.manager().busy(w.name) ? "page-state-busy"
                        : loaded != null ? "state-loaded" : "state-unloaded"),
                text(player, "page-seed") + ": " + (w.seed == null ? "-" : w.seed.toString()),
                text(player, "create-generator") + ": " + (w.generator.none() ? "-" : w.generator.toString()),
                text(player, "page-height") + ": " + (w.customHeight()
                        ? w.minY + ".." + (w.minY + w.height) : "-"),
                text(player, "w-group") + ": " + w.group,
                text(player, "panel-players") + ": " + (loaded == null ? 0 : loaded.getPlayers().size()),
                text(player, "panel-chunks") + ": " + (loaded == null ? 0 : loaded.getLoadedChunks().length),
                text(player, "panel-entities") + ": " + (loaded == null ? 0 : loaded.getEntities().size())));
        if (error != null) {
            facts.add(text(player, "info-error", "error", error));
        }
        // Slot 4 carries the world's icon and plain name with all the facts as lore.
        chest.put(4, stack(Menus.icon(w), Menus.plain(w), facts, false), null);

        // At most twelve names, sorted, so the lore stays short in a crowded world.
        List<String> watching = loaded == null ? List.of() : loaded.getPlayers().stream()
                .map(Player::getName).sorted().limit(12).toList();
        chest.put(13, stack(Material.PLAYER_HEAD, text(player, "panel-players"), List.of(watching.isEmpty()
                ? text(player, "page-nobody") : text(player, "page-inside", "players", String.join(", ", watching))),
                false), null);

        // The quick actions take slots 20 to 25, each shown only when its state and permission
        // allow.
        if (loaded != null && menu.may(player, "go")) {
            go(chest, player, w, 20);
        }
        if (loaded != null && menu.may(player, "send")) {
            send(chest, player, w, 21, page, context);
        }
        if (loaded == null && menu.may(player, "load")) {
            load(chest, player, w, 22, page, context);
        }
        // Game rules also need ControlLink to be available.
        if (loaded != null && ControlLink.available(plugin) && menu.may(player, "game-rules")) {
            chest.put(23, stack(Material.COMMAND_BLOCK, text(player, "page-game-rules"),
                    List.of(text(player, "page-game-rules-desc")), false), (v, c) -> {
                        v.closeInventory();
                        say(v, menu.gameRules(v, w.name));
                    });
        }
        if (menu.may(player, "settings-dialog")) {
            chest.put(24, stack(Material.COMPARATOR, text(player, "page-dialog"), List.of(
                    text(player, "w-dialog-lore"), "/worlds settings " + w.name), false),
                    (v, c) -> {
                        v.closeInventory();
                        WorldSection.open(plugin, v, w.name);
                    });
        }
        if (menu.may(player, "info")) {
            chest.put(25, stack(Material.BOOK, text(player, "page-info"),
                    List.of(text(player, "page-info-desc"), "/worlds info " + w.name), false), (v, c) -> {
                        v.closeInventory();
                        // Settings are fetched again and the permission is tested on the clicker,
                        // since either may have changed since the page was drawn.
                        WorldSettings current = menu.world(w.name);
                        if (menu.may(v, "info") && current != null) {
                            plugin.menus().actions().info(v, current);
                        }
                    });
        }
    }

    /**
     * Counts players in a world by name; an unloaded world counts 0.
     */
    private int playersIn(String world) {
        World loaded = WorldManager.loaded(world);
        return loaded == null ? 0 : loaded.getPlayers().size();
    }

    /**
     * Locale.ROOT keeps "." as the decimal mark whatever the server locale is, with one decimal
     * each. Example: x 12.34, y 64, z -5.05 print roughly as "12.3 64.0 -5.1".
     */
    private static String spawnText(WorldSettings w) {
        return w.spawn == null ? "-" : String.format(Locale.ROOT, "%.1f %.1f %.1f",
                w.spawn.x(), w.spawn.y(), w.spawn.z());
    }

    /** Choices for the world-picker settings, excluding the world's own name. */
    private List<String> worlds(WorldSettings w, boolean respawn) {
        List<String> choices = new ArrayList<>(List.of("none"));
        if (respawn) {
            choices.add("vanilla");
        } else {
            choices.add("auto");
        }
        for (WorldSettings other : plugin.registry().all()) {
            if (!other.name.equalsIgnoreCase(w.name)) {
                choices.add(other.name);
            }
        }
        return choices;
    }

    /** The persisted value of a setting with an empty one spelled out. */
    private String value(Player player, WorldSettings w, String key) {
        // Wraps the stored value in the "page-now" text, showing "-" for an empty value.
        String current = Properties.choice(key, Properties.get(w, key));
        return text(player, "page-now", "value", current.isEmpty() ? "-" : current);
    }

    /** Commits one value now, and keeps it out of the staged ledger. */
    private Result setNow(Player player, Object context, String world, String key, String value) {
        // The value is written at once. Only on success, and only with a context, is the same key
        // taken out of the staged edits, so the ledger stops offering it. Example: staged
        // border=500 and price=10, setNow on border leaves only price=10. The map is stored back
        // only when a key was actually removed.
        Result result = menu.setNow(player, world, key, value);
        if (context != null && result.success()) {
            Map<String, String> staged = WorldMenu.pending(WorldsPicks.get(context, "pending"));
            if (staged.remove(key) != null) {
                WorldsPicks.put(context, "pending", new LinkedHashMap<>(staged));
            }
        }
        return result;
    }

    /** Reports the result and redraws the page if the player is still online. */
    private void after(Player player, String world, String tab, Object context, Result result) {
        // The redraw is skipped for a player who left, since opening an inventory for them would
        // be pointless.
        say(player, result);
        if (player.isOnline()) {
            world(player, world, tab, context);
        }
    }

    // ---- one control per kind of setting ----

    private void flip(Menus.Menu chest, Player player, WorldSettings w, int slot, String key, String page, Object context) {
        // parseBoolean treats any value other than "true", in any case, as off, so an empty or
        // unknown value shows as off.
        boolean on = Boolean.parseBoolean(Properties.get(w, key));
        chest.put(slot, stack(on ? Material.LIME_DYE : Material.GRAY_DYE, text(player, WorldMenu.label(key)),
                List.of(text(player, on ? "page-on" : "page-off"),
                        text(player, WorldMenu.label(key) + "-desc"),
                        PendingChanges.command(w.name, key, Boolean.toString(!on)),
                        text(player, "page-click-switch")), false), (v, c) -> {
            // The click re-reads the stored value and flips that, not the value drawn here, so an
            // outdated chest still toggles relative to the current state. A removed world sends
            // the player to the admin page.
            WorldSettings now = menu.world(w.name);
            if (now == null) {
                menus.adminChest(v, 0);
                return;
            }
            boolean current = Boolean.parseBoolean(Properties.get(now, key));
            after(v, w.name, page, context, setNow(v, context, w.name, key, Boolean.toString(!current)));
        });
    }

    /**
     * The lore's command shows the next choice after the stored one.
     */
    private void cycle(Menus.Menu chest, Player player, WorldSettings w, int slot, Material material, String key,
                       List<String> choices, String page, Object context) {
        String current = Properties.choice(key, Properties.get(w, key));
        // When the stored value is not in the list, indexOf gives -1, and floorMod makes the next
        // choice the first entry. Example: choices none, vanilla, a, b with stored "b" gives index
        // 3, and floorMod(4, 4) wraps to "none". The list must not be empty, since floorMod by
        // zero throws.
        int found = choices.indexOf(current);
        String next = choices.get(Math.floorMod(found + 1, choices.size()));
        chest.put(slot, stack(material, text(player, WorldMenu.label(key)),
                List.of(value(player, w, key), text(player, WorldMenu.label(key) + "-desc"),
                        PendingChanges.command(w.name, key, next), text(player, "page-click-cycle")), false),
                (v, c) -> {
                    WorldSettings now = menu.world(w.name);
                    if (now == null) {
                        menus.adminChest(v, 0);
                        return;
                    }
                    int index = choices.indexOf(Properties.choice(key, Properties.get(now, key)));
                    // Left click steps forward and right click steps back, wrapping both ways.
                    // Example: index 0 with right click gives floorMod(-1, 4), which is 3, the
                    // last choice.
                    String chosen = choices.get(Math.floorMod(index + (c.isRightClick() ? -1 : 1), choices.size()));
                    after(v, w.name, page, context, setNow(v, context, w.name, key, chosen));
                });
    }

    private void prompt(Menus.Menu chest, Player player, WorldSettings w, int slot, Material material, String key,
                        String page, Object context) {
        // The value is captured when drawn and used as the prompt's starting text; "none" starts
        // it empty instead.
        String current = Properties.get(w, key);
        chest.put(slot, stack(material, text(player, WorldMenu.label(key)),
                List.of(value(player, w, key), text(player, WorldMenu.label(key) + "-desc"),
                        PendingChanges.command(w.name, key, "VALUE"), text(player, "page-click-type")), false),
                (v, c) -> {
                    v.closeInventory();
                    // The explanation key comes from promptKey, so most settings get their own
                    // text and the rest share one.
                    String explanation = text(v, "prompt-" + promptKey(key), "world", w.name);
                    plugin.dialogs().prompt(plugin.owner(), v, text(v, WorldMenu.label(key)), explanation,
                            current.equals("none") ? "" : current,
                            value -> after(v, w.name, page, context, setNow(v, context, w.name, key, value)),
                            () -> world(v, w.name, page, context), p -> menu.may(p, "apply"));
                });
    }

    /** The explanation each prompted setting gets; the rest show the shared one. */
    static String promptKey(String key) {
        // Keys in this list use "prompt-" plus the key; every other key falls back to
        // "prompt-value".
        return List.of("display-name", "description", "price", "player-limit",
                "group", "respawn-world", "nether", "end", "border",
                "border-center", "border-event", "reset").contains(key) ? key
                : "value";
    }

    /**
     * The lore shows the equivalent teleport command; the click closes the chest and only reports
     * the result, without redrawing.
     */
    private void go(Menus.Menu chest, Player player, WorldSettings w, int slot) {
        chest.put(slot, stack(Material.ENDER_PEARL, text(player, "page-go"),
                List.of("/worlds tp " + w.name), false), (v, c) -> {
                    v.closeInventory();
                    say(v, menu.go(v, w.name));
                });
    }

    private void load(Menus.Menu chest, Player player, WorldSettings w, int slot, String page, Object context) {
        // Loading redraws the page afterwards, so the tab switches to its loaded-state buttons.
        chest.put(slot, stack(Material.LIME_CONCRETE, text(player, "page-load"),
                List.of("/worlds load " + w.name), false),
                (v, c) -> after(v, w.name, page, context, menu.load(v, w.name)));
    }

    private void send(Menus.Menu chest, Player player, WorldSettings w, int slot, String page, Object context) {
        chest.put(slot, stack(Material.PLAYER_HEAD, text(player, "page-send"),
                List.of(text(player, "page-send-desc"), "/worlds tp " + w.name + " PLAYER"), false), (v, c) -> {
                    v.closeInventory();
                    // With a context and player pick mode on, the picking flow takes over.
                    // Otherwise the player types one name, which is stripped and sent as a
                    // single-element list, or an empty list when the answer is null.
                    if (context != null && plugin.menus().picks().players()) {
                        WorldsPicks.send(menu, v, w.name, context);
                        return;
                    }
                    plugin.dialogs().prompt(plugin.owner(), v, text(v, "page-send"),
                            text(v, "page-send-question", "world", w.name), "", target ->
                                    after(v, w.name, page, context,
                                            menu.send(v, w.name, target == null ? List.of() : List.of(target.strip()))),
                            () -> world(v, w.name, page, context), p -> menu.may(p, "send"));
                });
    }

    /** Closes the chest and asks a yes/no question. */
    private void confirm(Player player, String title, String body, Runnable yes, Runnable no) {
        // The chest is closed before the dialog opens. The final predicate passed to the dialog
        // tests whether the player is online.
        player.closeInventory();
        plugin.dialogs().confirm(plugin.owner(), player, title, body, yes, no, OfflinePlayer::isOnline);
    }

    /** Asks the player to type a name, mentioning the backup policy. */
    private void typedName(Player player, String titleKey, String questionKey, String world,
                           Consumer<String> then, String page, Object context) {
        // The backup policy text is appended to the question, so the player reads it just before
        // typing the name that confirms a destructive action.
        plugin.dialogs().prompt(plugin.owner(), player, text(player, titleKey, "world", world),
                text(player, questionKey, "world", world) + " " + text(player, plugin.backupPolicy()),
                "", then, () -> {
            // Cancelling prints "cancelled" and returns to the world page on the same tab.
            plugin.lang().send(player, "cancelled");
            world(player, world, page, context);
        }, OfflinePlayer::isOnline);
    }

    /** World folders that are not yet in the registry. */
    void imports(Player player) {
        // Opens the first page of candidates.
        imports(player, 0);
    }

    void imports(Player player, int requestedPage) {
        // Without permission the refusal result is reported and no chest opens.
        if (!menu.may(player, "import")) {
            say(player, menu.refuse(player, "import"));
            return;
        }
        Menus.Menu chest = chest(player, "admin-import");
        int slot = 0;
        // Only folders whose names are not already used are listed. The requested page is clamped,
        // and the entries of that page fill slots 0 to 44 in order.
        List<WorldPaths.Candidate> folders = plugin.manager().paths().candidates(plugin.usedNames());
        int page = listPage(requestedPage, folders.size());
        for (WorldPaths.Candidate candidate : pageEntries(folders, page)) {
            String name = candidate.name();
            // The lore gives the detected kind, with " *" for a legacy folder, then the import
            // command; the click opens the import dialog and remembers this page.
            chest.put(slot++, stack(Material.CHEST, name, List.of(
                            text(player, "kind-" + candidate.kind().id()) + (candidate.legacy() ? " *" : ""),
                            "/worlds import " + name, text(player, "page-click-confirm")), false),
                    (v, c) -> importDialog(v, candidate, page));
        }
        // Previous and next land in slots 48 and 50, reopening this list on the neighbouring page.
        pageButtons(chest, player, page, folders.size(), this::imports);
        // No entry was placed, so a note fills the middle of the chest.
        if (slot == 0) {
            chest.put(22, menus.item(player, Material.PAPER, "import-none", null), null);
        }
        chest.put(45, menus.item(player, Material.ARROW, "page-back", null),
                (v, c) -> menus.admin(v, 0));
        player.openInventory(chest.inventory);
    }

    /** Asks how a folder should be imported: its type and group. */
    void importDialog(Player player, WorldPaths.Candidate candidate, int returnPage) {
        // The permission is tested again, since the dialog can be reached from an already open
        // list.
        if (!menu.may(player, "import")) {
            say(player, menu.refuse(player, "import"));
            return;
        }
        player.closeInventory();
        List<SingleOptionDialogInput.OptionEntry> kinds = new ArrayList<>();
        // "detected" is the default option and keeps the kind found in the folder; every WorldKind
        // follows as an explicit choice.
        kinds.add(SingleOptionDialogInput.OptionEntry.create("detected",
                plugin.lang().component(player, "page-import-detected"), true));
        for (WorldKind kind : WorldKind.values()) {
            kinds.add(SingleOptionDialogInput.OptionEntry.create(kind.id(),
                    plugin.lang().component(player, "kind-" + kind.id()), false));
        }
        // The group field starts with the default group and accepts at most 32 characters.
        List<DialogInput> inputs = List.of(
                DialogInput.singleOption("type", plugin.lang().component(player, "page-import-type"), kinds).build(),
                DialogInput.text("group", plugin.lang().component(player, "create-group"))
                        .initial(plugin.defaultGroup()).maxLength(32).build());
        DialogButton submit = new DialogButton(plugin.lang().component(player, "admin-import"),
                (clicker, response) -> {
                    String typeChoice = response.getText("type");
                    String group = response.getText("group");
                    // For the confirmation text, "detected" or a missing choice shows the
                    // candidate's own kind, and a blank group becomes the default group.
                    String type = typeChoice == null || typeChoice.equals("detected")
                            ? candidate.kind().id() : typeChoice;
                    String chosenGroup = group == null || group.isBlank()
                            ? plugin.defaultGroup() : group.strip();
                    confirm(clicker, text(clicker, "admin-import"),
                            text(clicker, "page-import-confirm", "world", candidate.name(),
                                    "type", text(clicker, "kind-" + type), "group", chosenGroup),
                            () -> {
                                say(clicker, menu.importFolder(clicker, candidate.name(), typeChoice, chosenGroup));
                                // Whether the import succeeds or is declined, the list reopens on
                                // the page the player came from.
                                imports(clicker, returnPage);
                            }, () -> imports(clicker, returnPage));
                });
        // Closing the dialog without submitting also reopens the list at returnPage.
        plugin.dialogs().open(plugin.owner(), player, new DialogRequest(
                plugin.lang().component(player, "admin-import"), List.of(), inputs, List.of(submit),
                p -> menu.may(p, "import"), () -> imports(player, returnPage)));
    }

    /** Clamps a requested page to the pages of 45 entries that exist. */
    static int listPage(int requested, int entries) {
        // Pages hold 45 entries, and the last index is (entries - 1) / 45, never below 0.
        // Examples: 0 entries give 0 because integer division truncates -1 / 45 to 0, 45 give 0,
        // 46 give 1 and 91 give 2. The request is then clamped, so -3 gives 0 and 7 with 46
        // entries gives 1.
        int last = Math.max(0, (entries - 1) / 45);
        return Math.clamp(requested, 0, last);
    }

    /** One checked page of entries. */
    static <T> List<T> pageEntries(List<T> entries, int requested) {
        int page = listPage(requested, entries.size());
        // The page is clamped again, so any requested number yields a valid range. Example: 100
        // entries on page 2 give items 90 to 99; an empty list gives an empty view. The result is
        // a subList view of the list passed in.
        int start = page * 45;
        return entries.subList(start, Math.min(start + 45, entries.size()));
    }

    /** Appends previous and next buttons where another page exists. */
    private void pageButtons(Menus.Menu chest, Player player, int page, int entries,
                             ObjIntConsumer<Player> open) {
        // Previous appears only after the first page.
        if (page > 0) {
            chest.put(48, menus.item(player, Material.ARROW, "page-previous", null),
                    (v, c) -> open.accept(v, page - 1));
        }
        // Clamping Integer.MAX_VALUE yields the last page index, so next appears only while a
        // later page exists.
        if (page < listPage(Integer.MAX_VALUE, entries)) {
            chest.put(50, menus.item(player, Material.ARROW, "page-next", null),
                    (v, c) -> open.accept(v, page + 1));
        }
    }

    /** The template rotation. */
    void templates(Player player) {
        // Each template takes one column. Its open or close toggle goes in row one, a duration
        // button nine slots below, and a retire button eighteen slots below. A missing rotation
        // lists nothing.
        if (!menu.may(player, "templates")) {
            say(player, menu.refuse(player, "templates"));
            return;
        }
        Menus.Menu chest = chest(player, "page-templates");
        TemplateVisits rotation = plugin.templates();
        int slot = 0;
        for (WorldTemplate template : rotation == null ? List.<WorldTemplate>of() : rotation.all()) {
            if (slot >= 45) {
                break;
            }
            String id = template.id();
            // The duration button closes the chest and prompts for seconds.
            chest.put(9 + slot, stack(Material.CLOCK, id,
                    List.of(text(player, "page-template-seconds")), false), (v, c) -> {
                        v.closeInventory();
                        templateDuration(v, id);
                    });
            chest.put(18 + slot, stack(Material.BARRIER, text(player, "retire-template", "template", id),
                    List.of(), false), (v, c) -> {
                        v.closeInventory();
                        menu.template(v, "retire", id);
                    });
            // An open template shows an oak door and glows. A click flips its state, reports the
            // result and redraws the list.
            chest.put(slot++, stack(template.enabled() ? Material.OAK_DOOR : Material.IRON_DOOR, id,
                    List.of(text(player, "template-terrain-" + template.terrain()) + ", "
                                    + text(player, "visit-seconds", "seconds", template.seconds()),
                            text(player, "template-inventory-" + template.inventory()),
                            text(player, template.enabled() ? "template-state-open" : "template-state-closed"),
                            "/worlds template " + (template.enabled() ? "close " : "open ") + id,
                            text(player, template.enabled() ? "page-template-close" : "page-template-open")),
                    template.enabled()), (v, c) -> {
                        say(v, menu.template(v, template.enabled() ? "close" : "open", id));
                        templates(v);
                    });
        }
        // With no templates a note fills the middle slot.
        if (slot == 0) {
            chest.put(22, menus.item(player, Material.PAPER, "template-none", null), null);
        }
        chest.put(45, menus.item(player, Material.ARROW, "page-back", null), (v, c) -> menus.admin(v, 0));
        // Creation stops at eight templates. Below that the emerald shows the count out of 8 and
        // the command form, and opens the creation dialog.
        if (slot >= 8) {
            chest.put(49, menus.item(player, Material.PAPER, "template-limit", null), null);
        } else {
            chest.put(49, stack(Material.EMERALD, text(player, "page-template-create"),
                    List.of(slot + "/8",
                            "/worlds template create NAME flat|island SECONDS locked|kit"), false), (v, c) -> {
                                v.closeInventory();
                                templateDialog(v);
                            });
        }
        player.openInventory(chest.inventory);
    }

    void templateDuration(Player player, String id) {
        // The prompt returns without a message when the permission or the rotation is missing.
        if (!menu.may(player, "templates") || plugin.templates() == null) {
            return;
        }
        // The template is looked up by exact id, since it may have been retired after the list was
        // drawn.
        WorldTemplate current = plugin.templates().all().stream()
                .filter(template -> template.id().equals(id)).findFirst().orElse(null);
        if (current == null) {
            plugin.lang().send(player, "template-missing");
            return;
        }
        // The prompt starts from the current duration. Submitting passes the typed value through
        // as written and reopens the list, and cancelling also reopens it.
        plugin.dialogs().prompt(plugin.owner(), player, id,
                text(player, "page-template-seconds"), Integer.toString(current.seconds()), value -> {
                    menu.template(player, "duration", id, value);
                    templates(player);
                }, () -> templates(player), p -> menu.may(p, "templates"));
    }

    /** Dialog for creating a template. */
    void templateDialog(Player player) {
        // Flat terrain and a locked inventory are the preselected options.
        List<SingleOptionDialogInput.OptionEntry> terrains = List.of(
                SingleOptionDialogInput.OptionEntry.create("flat",
                        plugin.lang().component(player, "template-terrain-flat"), true),
                SingleOptionDialogInput.OptionEntry.create("island",
                        plugin.lang().component(player, "template-terrain-island"), false));
        List<SingleOptionDialogInput.OptionEntry> inventories = List.of(
                SingleOptionDialogInput.OptionEntry.create("locked",
                        plugin.lang().component(player, "template-inventory-locked"), true),
                SingleOptionDialogInput.OptionEntry.create("kit",
                        plugin.lang().component(player, "template-inventory-kit"), false));
        // The id allows 24 characters, and seconds start at 300 with at most four digits.
        List<DialogInput> inputs = List.of(
                DialogInput.text("id", plugin.lang().component(player, "page-template-id"))
                        .maxLength(24).build(),
                DialogInput.singleOption("terrain",
                        plugin.lang().component(player, "visit-col-terrain"), terrains).build(),
                DialogInput.text("seconds", plugin.lang().component(player, "page-template-seconds"))
                        .initial("300").maxLength(4).build(),
                DialogInput.singleOption("inventory",
                        plugin.lang().component(player, "page-template-inventory"), inventories).build());
        DialogButton create = new DialogButton(
                plugin.lang().component(player, "page-template-create"), (p, response) -> {
                    // The dialog's raw texts go to templateCreate, which checks them; the result
                    // is reported and the list redrawn.
                    say(p, templateCreate(p, response.getText("id"),
                            response.getText("terrain"), response.getText("seconds"),
                            response.getText("inventory")));
                    templates(p);
                });
        plugin.dialogs().open(plugin.owner(), player, new DialogRequest(
                plugin.lang().component(player, "page-template-create"), List.of(), inputs, List.of(create),
                p -> menu.may(p, "templates"), () -> templates(player)));
    }

    Result templateCreate(Player player, String id, String terrain, String seconds, String inventory) {
        // The id is stripped and lower-cased with Locale.ROOT, so " Sky " becomes "sky"; the
        // seconds are only stripped.
        String name = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        String time = seconds == null ? "" : seconds.strip();
        try {
            // A WorldTemplate is built only to test the values and is then dropped. Any
            // RuntimeException, including the NumberFormatException thrown by parseInt for "" or
            // "abc", returns the invalid-input error before anything is created.
            new WorldTemplate(name, terrain == null ? "" : terrain, Integer.parseInt(time),
                    inventory == null ? "" : inventory, true);
        } catch (RuntimeException issue) {
            return Result.error(text(player, "page-template-invalid"));
        }
        // The creation itself goes through menu.template with the normalised id and seconds and
        // the terrain and inventory as given.
        return menu.template(player, "create", name, terrain, time, inventory);
    }

    /** The read-only group table, 45 entries per page. */
    void groups(Player player) {
        // Opens the first page of the group table.
        groups(player, 0);
    }

    private void groups(Player player, int requestedPage) {
        if (!menu.may(player, "groups")) {
            say(player, menu.refuse(player, "groups"));
            return;
        }
        Menus.Menu chest = chest(player, "page-groups");
        int slot = 0;
        // The entries come from a TreeMap, so groups are sorted by name, and the copy keeps the
        // page order fixed while it is sliced.
        List<Map.Entry<String, List<String>>> entries = List.copyOf(groupMap(plugin).entrySet());
        int page = listPage(requestedPage, entries.size());
        pageButtons(chest, player, page, entries.size(), this::groups);
        for (Map.Entry<String, List<String>> entry : pageEntries(entries, page)) {
            // Every item has a null handler, which keeps the table read-only. A group with no
            // worlds shows "-".
            chest.put(slot++, stack(Material.ENDER_CHEST, entry.getKey(), List.of(
                    entry.getValue().isEmpty() ? "-" : String.join(", ", entry.getValue())), false), null);
        }
        chest.put(45, menus.item(player, Material.ARROW, "page-back", null),
                (v, c) -> menus.admin(v, 0));
        chest.put(49, stack(Material.BOOK, text(player, "page-groups"),
                List.of(text(player, "page-groups-hint")), false), null);
        player.openInventory(chest.inventory);
    }

    /** Groups that hold a world, always including the default one. */
    static Map<String, List<String>> groupMap(FullMode plugin) {
        // A TreeMap sorts groups by name, case-sensitive. The default group is added first so it
        // appears even when no world uses it, and each world's name is appended to its group in
        // registry order. Example: default "main", world a in group x and b in main give main=[b],
        // x=[a].
        Map<String, List<String>> result = new TreeMap<>();
        result.computeIfAbsent(plugin.defaultGroup(), group -> new ArrayList<>());
        for (WorldSettings w : plugin.registry().all()) {
            result.computeIfAbsent(w.group, group -> new ArrayList<>()).add(w.name);
        }
        return result;
    }
}
