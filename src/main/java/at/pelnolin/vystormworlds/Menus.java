/*
 * Builds the plugin's chest menus and routes players to them: the world selector, template visits,
 * the admin world list and world pages, and the create-world dialog. Each entry point checks
 * permissions and feature toggles, then lets the optional panel menus from registerPanels open the
 * page and falls back to a chest built here when panels are null or decline. Every chest has a
 * Menu holder whose slot-to-action map is filled by put. The click listener finds that holder
 * again, cancels the click and hands the mapped action to the task scheduler.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.SingleOptionDialogInput;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class Menus implements Listener {
    private final FullMode plugin;

    private final Actions actions;
    private final WorldFavorites favorites;
    /**
     * Stays null until registerPanels succeeds. Every route checks it and falls back to the chest
     * version, so the menus work without panels.
     */
    private WorldPanelMenus panels;
    private final WorldMenu worldMenu;

    private final PageChests chests;

    /**
     * NONE also marks "not detected yet". The check in picks() compares references, and detect()
     * always returns a new instance, so detection runs only once even when every flag comes back
     * false.
     */
    private Picks picks = Picks.NONE;

    /**
     * Which optional core capabilities are present: player picking, world picking and panel
     * fallback context.
     */
    record Picks(boolean players, boolean world, boolean context) {
        static final Picks NONE = new Picks(false,false,false);

        static Picks detect() {
            return new Picks(
                has("player-picker"), has("world-pick"), has("panel-fallback-context"));
        }

        /**
         * Any runtime failure counts as the capability being absent, and so does a LinkageError
         * from a CoreApi without this method.
         */
        private static boolean has(String capability) {
            try {
                return CoreApi.has(capability);
            } catch (RuntimeException | LinkageError old) {
                return false;
            }
        }
    }

    Menus(FullMode plugin) {
        this.plugin = plugin; actions = new Actions(plugin);
        favorites = new WorldFavorites(plugin);
        worldMenu = new WorldMenu(plugin);
        chests = new PageChests(plugin, this, worldMenu);
    }

    Actions actions() { return actions; }

    WorldMenu worldMenu() { return worldMenu; }

    PageChests chests() { return chests; }

    /**
     * Caches detection, then keeps players and world only while WorldsPicks reports itself
     * available. Example: detected (true, false, true) with WorldsPicks unavailable or throwing
     * gives (false, false, true). The context flag always passes through unchanged.
     */
    Picks picks() {
        if (picks == Picks.NONE) picks = Picks.detect();
        boolean on;
        try {
            on = (picks.players() || picks.world())
                && WorldsPicks.available(plugin);
        } catch (RuntimeException | LinkageError ignored) {
            on = false;
        }
        return on ? picks
            : new Picks(false, false, picks.context());
    }

    /**
     * panels is assigned only after register() returns, so a failed registration leaves it null
     * and the chest menus in use. The failure is logged at FINE level, and the return value tells
     * the caller whether panels are active.
     */
    boolean registerPanels() {
        try {
            WorldPanelMenus created = new WorldPanelMenus(
                plugin, this, favorites);
            created.register();
            panels = created;
            return true;
        } catch (RuntimeException unavailable) {
            plugin.owner().getLogger().log(
                Level.FINE,
                "World panels unavailable",
                unavailable);
            return false;
        }
    }

    /**
     * Lets the panels drop any state they keep for the player's UUID. Nothing is needed when only
     * chests are in use.
     */
    @EventHandler public void quit(PlayerQuitEvent event) {
        if (panels != null) panels.forget(
            event.getPlayer().getUniqueId());
    }

    /**
     * The holder that marks an inventory as one of these menus; click and drag find it through the
     * top inventory's holder. clicks maps a raw slot index to its action, and selector makes
     * clicks recheck selector access before they run.
     */
    static final class Menu implements InventoryHolder {
        final Map<Integer, BiConsumer<Player, ClickType>> clicks = new HashMap<>();
        Inventory inventory;

        boolean selector;
        @Override public Inventory getInventory(){ return inventory; }
        /**
         * A null action leaves the slot as decoration. If a slot is filled twice and the later
         * call has a null action, the earlier action stays in the map.
         */
        void put(int slot, ItemStack stack, BiConsumer<Player, ClickType> action){
            inventory.setItem(slot, stack); if(action != null) clicks.put(slot, action);
        }
    }

    /**
     * Parses the world title as MiniMessage. If parsing throws, the raw string is shown as plain
     * text instead.
     */
    static Component title(WorldSettings w) {
        try { return MiniMessage.miniMessage().deserialize(w.title()); }
        catch (RuntimeException bad) { return Component.text(w.title()); }
    }

    static String plain(WorldSettings w) { return PlainTextComponentSerializer.plainText().serialize(title(w)); }

    private Lang lang() { return plugin.lang(); }

    /**
     * Returns null when the world has left the registry. In that case it has already closed the
     * player's inventory and sent "world-changed", so callers only need to stop.
     */
    WorldSettings current(Player player, String name) {
        WorldSettings w = plugin.registry().get(name);
        if (w==null) { player.closeInventory(); lang().send(player, "world-changed", "world", name); }
        return w;
    }

    /**
     * The Menu is made the inventory's holder so click() can recognise it. size must be a size the
     * platform accepts for chests; callers pass multiples of 9 from 18 to 54.
     */
    private Menu open(Player player, int size, String titleKey, Object... p) {
        Menu menu = new Menu();
        menu.inventory = plugin.core().compat().platform().createInventory(menu, size, lang().component(player, titleKey, p));
        return menu;
    }

    /**
     * Sets italic to false only where the component has no italic state of its own, so item names
     * and lore lose the italic look items get by default while explicit styling still wins.
     */
    private static Component flat(Component c){ return c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE); }

    /**
     * Name and lore are filled from the same placeholder pairs in p. A null loreKey leaves the
     * item with no lore.
     */
    ItemStack item(Player player, Material material, String nameKey, String loreKey, Object... p){
        ItemStack item = new ItemStack(material);
        plugin.core().compat().platform().editMeta(item, meta -> {
            plugin.core().compat().platform().displayName(meta, flat(lang().component(player, nameKey, p)));
            if(loreKey != null) plugin.core().compat().platform().lore(meta, lang().lines(player, loreKey, p).stream().map(Menus::flat).toList());
        }); return item;
    }

    /**
     * Uses the configured material when it resolves to a non-air item. Otherwise it falls back by
     * world kind; for example, a blank icon on a NETHER world gives NETHERRACK.
     */
    static Material icon(WorldSettings w){
        Material material = w.icon.isBlank() ? null : Material.matchMaterial(w.icon);
        if(material == null || !material.isItem() || material.isAir()) material = switch(w.kind){
            case NETHER -> Material.NETHERRACK; case END -> Material.END_STONE; case FLAT -> Material.GRASS_BLOCK; case VOID -> Material.GLASS; default -> Material.GRASS_BLOCK; };
        return material;
    }

    /**
     * Returns true when the feature is disabled and tells the sender so. Callers return straight
     * away on true.
     */
    boolean off(CommandSender sender, String feature){ if(Features.on(plugin.owner().getConfig(), feature)) return false; lang().send(sender, "feature-off"); return true; }

    /**
     * Hidden worlds, unloaded worlds and core worlds are always skipped. Worlds denied for
     * permission are kept unless selector.show-locked is false (default true). Other denials such
     * as FULL stay listed so the menu can show why.
     */
    List<WorldSettings> selectable(Player player) {
        List<WorldSettings> list = new ArrayList<>();
        boolean showLocked = plugin.owner().getConfig().getBoolean("selector.show-locked", true);
        for (WorldSettings w : plugin.registry().all()) {
            World world = WorldManager.loaded(w.name);
            if (w.hidden || world == null || plugin.rules().coreWorld(world)) continue;
            Access.Result result = plugin.rules().access(player, w, world);
            if (result == Access.Result.NO_PERMISSION && !showLocked) continue;
            list.add(w);
        }
        // Sorting on !serverWorld puts server worlds first, because false sorts before true; ties
        // are broken by name.
        list.sort(Comparator.comparing((WorldSettings w)->!w.serverWorld).thenComparing(w->w.name));
        return list;
    }

    /**
     * Uses the favorites filter stored for the player, but only while the favorites feature is
     * enabled.
     */
    void selector(Player player, int page){
        selector(player, page, Features.on(plugin.owner().getConfig(),
            "favorites.enabled") && favorites.filtered(player));
    }

    /**
     * Matches the name case-insensitively against selectable worlds only, so hidden or unloaded
     * worlds cannot be favorited. It toggles the canonical name.
     */
    void favorite(Player player, String name){
        if(!player.hasPermission("vystormworlds.use")){
            lang().send(player, "denied");
            return;
        }
        if(off(player, "favorites.enabled")) return;
        WorldSettings selected = selectable(player).stream().filter(
                value -> value.name.equalsIgnoreCase(name))
            .findFirst().orElse(null);
        if(selected == null){
            lang().send(player, "unknown-world", "world", name);
            return;
        }
        boolean added = favorites.toggle(player, selected.name);
        lang().send(player, added ? "favorite-added" : "favorite-removed", "world", title(selected));
    }

    /**
     * Saves the requested filter while favorites are enabled, then clears it for this call when
     * they are disabled. Panels get the first chance to open the page.
     */
    void selector(Player player, int page, boolean onlyFavorites){
        if(off(player, "selector.enabled")) return;
        if(Features.on(plugin.owner().getConfig(), "favorites.enabled"))
            favorites.filtered(player, onlyFavorites);
        onlyFavorites &= Features.on(plugin.owner().getConfig(), "favorites.enabled");
        if (panels != null && panels.openSelector(player, page,
            onlyFavorites)) return;
        selectorChest(player, page, onlyFavorites);
    }

    /**
     * Rechecks permission and the feature because it can be called directly, not only through
     * selector().
     */
    void selectorChest(Player player, int page, boolean requestedFavorites) {
        if (!player.hasPermission("vystormworlds.use")) {
            lang().send(player, "denied");
            return;
        }
        if(off(player, "selector.enabled")) return;
        boolean favoritesOn = Features.on(plugin.owner().getConfig(), "favorites.enabled");
        boolean onlyFavorites = favoritesOn && requestedFavorites;
        // Favorites are read once and used both to arrange the worlds and to choose the add or
        // remove lore line for each one.
        Set<String> saved = favoritesOn
            ? favorites.read(player) : Set.of();
        List<WorldSettings> worlds = WorldFavorites.arrange(
            selectable(player), saved, onlyFavorites);
        // 45 worlds per page. Example: 100 worlds gives (100+44)/45 = 3 pages, and a requested
        // page 5 clamps to 2. With no worlds there is still one page.
        int pages = Math.max(1,(worlds.size()+44)/45); int current=Math.clamp(page,0,pages-1);
        // On the last page only the remainder is shown. For 100 worlds on page 2 that is min(45,
        // 100-90) = 10.
        int count = Math.min(45, worlds.size()-current*45);
        // Enough full rows for count, plus one navigation row, kept within 18 to 54. Example:
        // count 10 gives (10+8)/9*9+9 = 27, and count 0 gives 9, which is clamped to 18.
        int size = Math.clamp((count+8)/9*9+9, 18, 54); Menu menu = open(player, size, "selector-title", "count", worlds.size());
        // Marks this chest so each click rechecks permission and the selector toggle before its
        // action runs.
        menu.selector = true; int slot=0;
        for(WorldSettings w: worlds.subList(current*45, current*45+count)){
            // world is non-null here because selectable() dropped unloaded worlds, and the player
            // count on the lore line depends on that. here puts a glint on the world the player is
            // in.
            World world = WorldManager.loaded(w.name); Access.Result result = plugin.rules().access(player, w, world); boolean here = player.getWorld().equals(world);
            List<Component> lore = new ArrayList<>();
            if(!w.description.isBlank()) lore.add(flat(MiniMessage.miniMessage().deserialize("<gray>"+w.description)));
            // The limit is shown as "/N" only when it is positive; otherwise only the current
            // player count appears.
            lore.add(flat(lang().component(player,"selector-players","players",world.getPlayers().size(),"limit",w.playerLimit>0?"/"+w.playerLimit:"")));
            if(!w.gameMode.isEmpty()) lore.add(flat(lang().component(player,"selector-mode","mode",lang().plain(player,"mode-"+w.gameMode))));
            // When the economy is available, charges() decides between a price label keyed by the
            // price mode and the "unlocked" label. When it is offline, the line below warns
            // instead.
            if(w.price>0 && Money.available())
                lore.add(flat(lang().component(player,
                    Access.charges(w, plugin.rules()
                        .viewer(player, w))
                        ? "selector-price-" + w.priceMode
                        : "selector-unlocked",
                    "price", Money.format(w.price))));
            if (w.price > 0 && !Money.available()) lore.add(flat(lang().component(player, "economy-offline", "price", Money.format(w.price))));
            // Denied results replace the click hint with their reason. OK and any other result
            // show the "here" or "click" lines.
            switch(result){
                case NO_PERMISSION -> lore.add(flat(lang().component(player,"selector-locked")));
                case FULL -> lore.add(flat(lang().component(player,"selector-full")));
                case NO_MONEY -> lore.add(flat(lang().component(player,"selector-too-poor")));
                default -> lore.addAll(lang().lines(player,here?"selector-here":"selector-click").stream().map(Menus::flat).toList());
            }
            if(favoritesOn) lore.add(flat(lang().component(player, WorldFavorites.contains(saved, w.name)
                ? "favorite-remove" : "favorite-add")));
            if(player.hasPermission("vystormworlds.admin")) lore.add(flat(lang().component(player,"selector-admin")));
            // Locked worlds always show iron bars, whatever icon is configured.
            ItemStack item = new ItemStack(result==Access.Result.NO_PERMISSION?Material.IRON_BARS:icon(w));
            plugin.core().compat().platform().editMeta(item, meta -> { plugin.core().compat().platform().displayName(meta, flat(title(w))); plugin.core().compat().platform().lore(meta, lore); if(here) meta.setEnchantmentGlintOverride(true); });
            // Captures the name, page and filter so a click can resolve the world again and reopen
            // the same view.
            String name = w.name; menu.put(slot++, item, (viewer, click)->selectorClick(viewer,name,click,current,onlyFavorites));
        }
        // Slot 4 is the middle of the top row; the message depends on whether the favorites filter
        // emptied the list.
        if(worlds.isEmpty()) menu.put(4, item(player, Material.PAPER, onlyFavorites
            ? "favorites-empty" : "selector-none", null), null);
        // base is the first slot of the bottom row. Because size has one row more than the world
        // slots need, world items never reach it: 45 worlds give size 54 and base 45.
        int base=size-9;
        if(current>0) menu.put(base, item(player,Material.ARROW,"page-back",null),(v,c)->selector(v,current-1,onlyFavorites));
        if(current<pages-1) menu.put(base+8, item(player,Material.ARROW,"page-next",null),(v,c)->selector(v,current+1,onlyFavorites));
        menu.put(base+1, item(player,Material.NETHER_STAR,"main-menu",null),(v,c)->hub(v));
        // Switching the filter always goes back to page 0, because the page count can change.
        if(favoritesOn) menu.put(base+3, item(player,Material.NETHER_STAR,
                onlyFavorites ? "favorites-show-all"
                    : "favorites-show-only",
                "favorites-filter-lore"),
            (v,c)->selector(v,0,!onlyFavorites));
        // Teleports the player to the spawn of the world they are in now, not of a listed world;
        // the completion result is ignored.
        menu.put(base+4, item(player,Material.RED_BED,"selector-spawn","selector-spawn-lore"),(v,c)->{ v.closeInventory(); World world=v.getWorld(); plugin.teleports().send(v, Teleports.spawn(world, plugin.settings(world)), ok->{}); });
        if(player.hasPermission("vystormworlds.admin")) menu.put(base+5, item(player,Material.COMPASS,"selector-to-admin",null),(v,c)->admin(v,0));
        String arrival = arrivalChoice(player);
        // The click reads the choice again at click time, flips it through the arrival command,
        // then reopens the same page so the button shows the new state.
        if (!arrival.isEmpty()) menu.put(base + 2, item(player, arrival.equals("spawn") ? Material.RED_BED : Material.RECOVERY_COMPASS, "arrival-item", "arrival-item-lore", "choice", lang().plain(player, "arrival-option-" + arrival)), (v, c) -> { command(v, "arrival", arrivalChoice(v).equals("spawn") ? "last" : "spawn"); selector(v, current, onlyFavorites); });
        String trip = trip(player);
        // Only one of visit or leave can occupy slot base+6, as decided by trip().
        if(trip.equals("visit")) menu.put(base+6, item(player,Material.SPYGLASS,"visit-button","visit-item-lore"),(v,c)->visits(v));
        else if(trip.equals("leave")) menu.put(base+6, item(player,Material.OAK_DOOR,"leave-button","leave-item-lore"),(v,c)->{v.closeInventory();command(v,"leave");});
        player.openInventory(menu.inventory);
    }

    /**
     * Runs a "worlds" subcommand as the player. It does nothing when no command handler is set.
     */
    void command(Player player,String... args){ WorldsCommand commands=plugin.commands(); if(commands!=null) commands.run(player,"worlds",args); }

    /**
     * An empty result hides the arrival button; otherwise the result names the player's current
     * preference.
     */
    String arrivalChoice(Player player) {
        if(!Features.on(plugin.owner().getConfig(), "teleport.return-to-last-position")) return "";
        return plugin.teleports().prefersSpawn(player) ? "spawn" : "last";
    }

    /**
     * "leave" comes first and is returned even when templates are disabled, so a visiting player
     * can always get out. "visit" needs the feature on and at least one open template.
     */
    String trip(Player player){
        TemplateVisits templates = plugin.templates(); if(templates == null) return "";
        if(templates.visiting(player)) return "leave";
        return Features.on(plugin.owner().getConfig(),"templates.enabled") && !templates.open().isEmpty()?"visit":"";
    }

    void visits(Player player){
        if (panels != null && panels.openVisits(player)) return;
        visitChest(player);
    }

    /**
     * Lists open templates from slot 0 only while the player is not visiting. Slot 4 shows a busy
     * or empty notice, slot 9 goes back to the selector and slot 13 holds the leave button while
     * visiting.
     */
    void visitChest(Player player){
        if(!player.hasPermission("vystormworlds.use")){ lang().send(player,"denied"); return; }
        TemplateVisits templates = plugin.templates(); List<WorldTemplate> open = templates==null ? List.of() : templates.open(); boolean visiting = templates!=null && templates.visiting(player);
        Menu menu=open(player,18,"visit-title"); int slot=0;
        if(!visiting) for(WorldTemplate t: open){ String id=t.id(); menu.put(slot++,item(player,t.terrain().equals("island")?Material.SAND:Material.GRASS_BLOCK,"visit-item","visit-item-template-lore","template",id,"terrain",lang().plain(player,"template-terrain-"+t.terrain()),"seconds",t.seconds(),"inventory",lang().plain(player,"template-inventory-"+t.inventory())),(v,c)->{ v.closeInventory(); command(v,"visit",id); }); }
        if(visiting) menu.put(4,item(player,Material.PAPER,"visit-busy",null),null); else if(open.isEmpty()) menu.put(4,item(player,Material.PAPER,"visit-none",null),null);
        menu.put(9,item(player,Material.ARROW,"page-back",null),(v,c)->selector(v,0));
        if(visiting) menu.put(13,item(player,Material.OAK_DOOR,"leave-button","leave-item-lore"),(v,c)->{ v.closeInventory(); command(v,"leave"); });
        player.openInventory(menu.inventory);
    }

    /**
     * Opens the hub by running the vmenu command as the player.
     */
    void hub(Player player){ player.performCommand("vmenu"); }

    /**
     * Sends the denial or feature-off message itself, so callers can return silently when it
     * fails.
     */
    private boolean selectorAvailable(Player player) {
        if (!player.hasPermission("vystormworlds.use")) {
            lang().send(player, "denied");
            return false;
        }
        return !off(player, "selector.enabled");
    }

    /**
     * Resolves the world again when the click happens, because the chest may be stale. Null, with
     * a "world-changed" message, means the world is no longer selectable for this player.
     */
    WorldSettings selectorDestination(Player player, String name) {
        if (!selectorAvailable(player)) return null;
        WorldSettings now = selectable(player).stream()
            .filter(candidate -> candidate.name.equalsIgnoreCase(name))
            .findFirst()
            .orElse(null);
        if (now == null) lang().send(player, "world-changed", "world", name);
        return now;
    }

    /**
     * OK and PAY allow travel. Any other result is explained to the player and blocks travel.
     */
    boolean canTravel(Player player, WorldSettings now) {
        Access.Result result = plugin.rules().access(
            player,
            now,
            WorldManager.loaded(now.name));
        if (result == Access.Result.OK || result == Access.Result.PAY) return true;
        plugin.rules().explain(player, now, result);
        return false;
    }

    /**
     * Every click type first needs the world to still be selectable. Then shift-right toggles the
     * favorite and reopens the page, shift-left opens the world page for admins, plain left or
     * right travels, and other click types do nothing. Left versus right is passed on to
     * selectorTravel.
     */
    void selectorClick(Player player,String name,ClickType click,int page,boolean onlyFavorites){
        WorldSettings now = selectorDestination(player, name);
        if (now == null) return;
        if(click==ClickType.SHIFT_RIGHT){
            if (off(player, "favorites.enabled")) return;
            boolean added = favorites.toggle(player, now.name);
            lang().send(player, added ? "favorite-added" : "favorite-removed", "world", title(now));
            selector(player, page, onlyFavorites);
            return;
        }
        if (click == ClickType.SHIFT_LEFT
                && player.hasPermission("vystormworlds.admin")) {
            world(player,name); return;
        }
        if(click!=ClickType.LEFT && click!=ClickType.RIGHT) return;
        if (!canTravel(player, now)) return;
        player.closeInventory();
        actions.selectorTravel(player, now, click == ClickType.LEFT);
    }

    void admin(Player player,int page){
        if(off(player,"admin-menu.enabled")) return;
        if (panels != null && panels.openAdmin(player, page)) return;
        adminChest(player, page);
    }

    /**
     * Always 54 slots: 45 worlds per page and a fixed bottom row from 45 to 53. Loaded worlds sort
     * first, because false sorts before true on the null check, then by name.
     */
    void adminChest(Player player, int page) {
        if (!player.hasPermission("vystormworlds.admin")) {
            lang().send(player, "denied");
            return;
        }
        List<WorldSettings> worlds = new ArrayList<>(plugin.registry().all()); worlds.sort(Comparator.comparing((WorldSettings w)->WorldManager.loaded(w.name)==null).thenComparing(w->w.name));
        int pages = Math.max(1,(worlds.size()+44)/45); int current = Math.clamp(page,0,pages-1);
        Menu menu = open(player, 54, "admin-title", "count", worlds.size(), "tps", Actions.tps(plugin.core().compat().platform())); int slot=0;
        for(WorldSettings w:worlds.subList(current*45, Math.min(worlds.size(), current*45+45))){
            World world=WorldManager.loaded(w.name); String error=plugin.loadDetail(player, plugin.manager().loadError(w.name));
            // The lore key is chosen in order: loaded, then unloaded with a load error, then
            // plainly unloaded. The args always include "error", which is "null" text when there
            // is none.
            String loreKey=world!=null?"admin-world-loaded":(error!=null?"admin-world-error":"admin-world-unloaded");
            Object[] args={"world",w.name,"title",title(w),"type",w.kind.id(),"group",w.group,"players",world==null?0:world.getPlayers().size(),"chunks",world==null?0:world.getLoadedChunks().length,"entities",world==null?0:world.getEntities().size(),"error",String.valueOf(error),"hidden",lang().plain(player,w.hidden?"yes":"no")};
            ItemStack item=item(player,world==null?Material.GRAY_DYE:icon(w),"admin-world-name",loreKey,args);
            // A non-empty badge summary rebuilds the whole lore from the same key and args and
            // adds one aqua line. This replaces the lore set by item().
            String badges = WorldBadges.summary(w,
                key -> lang().plain(player, key));
            if (!badges.isEmpty()) {
                List<Component> lore = new ArrayList<>(
                    lang().lines(player, loreKey, args));
                lore.add(Component.text(
                    badges, NamedTextColor.AQUA));
                plugin.core().compat().platform().editMeta(
                    item,
                    meta -> plugin.core().compat()
                        .platform().lore(
                            meta,
                            lore.stream().map(Menus::flat).toList()));
            }
            menu.put(slot++,item,(v,c)->world(v,w.name));
        }
        if(current>0) menu.put(45,item(player,Material.ARROW,"page-back",null),(v,c)->admin(v,current-1));
        if(current<pages-1) menu.put(53,item(player,Material.ARROW,"page-next",null),(v,c)->admin(v,current+1));
        // Create, import and template buttons appear only when worldMenu.may allows each one;
        // groups, reload, selector and config are always shown.
        if(worldMenu.may(player, "new-world")) menu.put(46,item(player,Material.EMERALD,"admin-create","admin-create-lore"),(v,c)->{v.closeInventory();newWorld(v);});
        if(worldMenu.may(player, "import")) menu.put(47,item(player,Material.CHEST,"admin-import","admin-import-lore"),(v,c)->imports(v));
        if(worldMenu.may(player, "templates")) menu.put(48,item(player,Material.SPYGLASS,"admin-templates","admin-templates-lore"),(v,c)->templates(v));
        menu.put(49,item(player,Material.ENDER_CHEST,"admin-groups","admin-groups-lore"),(v,c)->groups(v));
        menu.put(50,item(player,Material.REPEATER,"admin-reload","admin-reload-lore"),(v,c)->{v.closeInventory();worldMenu.reload(v);});
        menu.put(51,item(player,Material.FILLED_MAP,"admin-selector",null),(v,c)->selector(v,0));
        // Opens config editing through the vadmin command, using the owning plugin's name.
        menu.put(52,item(player,Material.COMPARATOR,"admin-config","admin-config-lore"),(v,c)->{v.closeInventory(); v.performCommand("vadmin config " + plugin.owner().getName());});
        player.openInventory(menu.inventory);
    }

    /**
     * Panels get the first chance; the chest fallback does its own checks.
     */
    void world(Player player,String name){
        if(off(player,"admin-menu.enabled")) return;
        if (panels != null && panels.openWorld(player, name)) return;
        worldChest(player, name);
    }

    /**
     * An unknown world or a missing world-page permission falls back to page 0 of the admin list.
     */
    void worldChest(Player player, String name) {
        if(plugin.registry().get(name)==null || !worldMenu.may(player, "world-page")){
            admin(player,0); return;
        }
        chests.world(player, name, null, null);
    }

    /**
     * Needs both the admin menu and management features before trying the panel page or the
     * dialog.
     */
    void newWorld(Player player) {
        if (off(player, "admin-menu.enabled")
                || off(player, "management.enabled")) return;
        if (panels != null
                && panels.openPage(player, "worlds-create")) return;
        createDialog(player);
    }

    void imports(Player player) {
        if (off(player, "admin-menu.enabled")
                || off(player, "management.enabled")) return;
        if (panels != null
                && panels.openPage(player, "worlds-import")) return;
        chests.imports(player);
    }

    void templates(Player player) {
        if (off(player, "admin-menu.enabled")) return;
        if (panels != null
                && panels.openPage(player, "worlds-templates")) return;
        chests.templates(player);
    }

    void groups(Player player) {
        if (off(player, "admin-menu.enabled")) return;
        if (panels != null
                && panels.openPage(player, "worlds-groups")) return;
        chests.groups(player);
    }

    /**
     * NORMAL is preselected among the kinds and "none" among the generators. The group field
     * starts empty when new worlds get separate families, otherwise with the default group.
     */
    void createDialog(Player player) {
        if (!player.hasPermission("vystormworlds.admin")) {
            lang().send(player, "denied"); return;
        }
        if (off(player, "management.enabled")) return;
        List<SingleOptionDialogInput.OptionEntry> kinds = new ArrayList<>();
        for (WorldKind kind : WorldKind.values()) kinds.add(
            SingleOptionDialogInput.OptionEntry.create(
                kind.id(), lang().component(player,
                    "kind-" + kind.id()),
                kind == WorldKind.NORMAL));
        List<SingleOptionDialogInput.OptionEntry> generators =
            new ArrayList<>();
        generators.add(SingleOptionDialogInput.OptionEntry.create(
            "none",
            lang().component(player, "generator-none"), true));
        for (Generators.Choice choice : plugin.manager()
            .generators().choices()) {
            generators.add(
                SingleOptionDialogInput.OptionEntry.create(
                    choice.value(),
                    lang().component(player, choice.preset()
                        ? "generator-preset" : "generator-plugin",
                        "name", choice.label()), false));
        }
        List<DialogInput> inputs = List.of(
            DialogInput.text("name", lang().component(player, "create-name")).maxLength(32).build(),
            DialogInput.singleOption("type", lang().component(player, "create-type"), kinds).build(),
            DialogInput.singleOption("generator", lang().component(player, "create-generator"), generators).build(),
            DialogInput.text("generator-id", lang().component(player, "create-generator-id")).maxLength(128).build(),
            DialogInput.text("biomes", lang().component(player, "create-biomes")).maxLength(128).build(),
            DialogInput.text("seed", lang().component(player, "create-seed")).maxLength(64).build(),
            DialogInput.bool("structures", lang().component(player, "create-structures")).initial(true).build(),
            DialogInput.bool("nether", lang().component(player, "create-nether")).initial(false).build(),
            DialogInput.bool("end", lang().component(player, "create-end")).initial(false).build(),
            DialogInput.text("group", lang().component(player, "create-group")).initial(plugin.separateNewFamilies() ? "" : plugin.defaultGroup()).maxLength(32).build(),
            DialogInput.text("min-y", lang().component(player, "create-min-y")).maxLength(6).build(),
            DialogInput.text("height", lang().component(player, "create-height")).maxLength(6).build());
        // Unset booleans get defaults here: structures is on unless explicitly false, while nether
        // and end are on only when explicitly true. All text fields are stripped, and null becomes
        // empty.
        DialogButton create = new DialogButton(lang().component(player, "create-button"), (p, response) -> {
            NewWorldForm form = new NewWorldForm(
                text(response.getText("name")),
                text(response.getText("type")),
                text(response.getText("generator")),
                text(response.getText("generator-id")),
                text(response.getText("seed")),
                !Boolean.FALSE.equals(response.getBoolean("structures")),
                Boolean.TRUE.equals(response.getBoolean("nether")),
                Boolean.TRUE.equals(response.getBoolean("end")),
                text(response.getText("group")),
                text(response.getText("min-y")),
                text(response.getText("height")),
                text(response.getText("biomes")));
            String name = form.name();
            if (name.isEmpty()) { lang().send(p, "bad-name", "world", name); return; }
            // The request name is lowercased with the root locale, while newGroup receives the
            // name as typed.
            CreateRequest.Parsed parsed = CreateRequest.parse(
                name.toLowerCase(Locale.ROOT),
                form.tokens(), plugin.newGroup(name));
            if (parsed.error() != null) {
                lang().send(p, parsed.error(), "token", parsed.token());
                return;
            }
            // Permission and the management feature are checked again at submit time, because they
            // can change while the dialog is open.
            if (!p.hasPermission("vystormworlds.admin")
                    || off(p, "management.enabled")) return;
            // The attempt is audited before creation starts, so failed creations are recorded too.
            plugin.audit(p, parsed.request().name(), "ATTEMPT " + form.command());
            actions.create(p, parsed.request()); });
        // Opens only for players who pass the admin permission predicate; closing the dialog does
        // nothing.
        plugin.dialogs().open(plugin.owner(), player, new DialogRequest(
            lang().component(player, "create-title"),
            List.of(DialogBody.plainMessage(lang().component(player, "create-help"), 300)), inputs, List.of(create),
            p -> p.hasPermission("vystormworlds.admin"), () -> {}));
    }

    private static String text(String value) { return value == null ? "" : value.strip(); }

    /**
     * Every click is cancelled while one of these menus is the top inventory, including clicks in
     * the player's own inventory, so items cannot be shift-moved in. Only player clicks inside the
     * top inventory dispatch an action. The action runs through the scheduler and checks again
     * that the player is online and, for selector chests, still has access.
     */
    @EventHandler public void click(InventoryClickEvent event){
        if(!(plugin.core().compat().inventory().top(event.getView()).getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        if(event.getClickedInventory()!=plugin.core().compat().inventory().top(event.getView()) || !(event.getWhoClicked() instanceof Player player)) return;
        var action=menu.clicks.get(event.getSlot()); var type=event.getClick();
        if(action!=null) plugin.tasks().now(()->{
            if (player.isOnline()
                    && (!menu.selector || selectorAvailable(player)))
                action.accept(player,type);
        });
    }

    /**
     * Drags are cancelled whenever a menu is on top, because a drag can spread items into menu
     * slots without a click event.
     */
    @EventHandler public void drag(InventoryDragEvent event){
        if(plugin.core().compat().inventory().top(event.getView()).getHolder()
            instanceof Menu) event.setCancelled(true);
    }
}
