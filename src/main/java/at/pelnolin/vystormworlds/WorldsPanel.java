/*
 * Builds the world-browser panels from precomputed data and routes every interaction to the plugin
 * through Actions. overview renders either an admin table or a player list from an Overview
 * record, with a detail box for the chosen row beside it. visits renders the terrain trips. The
 * panel keeps no state of its own: each edit is sent to Actions.state as a key and string value,
 * and the panel redraws only when that call succeeds. Buttons made by leave close the panel first
 * and then call Actions.go.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The world browser: a selectable world list beside a detail of the selection. */
final class WorldsPanel {
    /**
     * Fixed immutable key lists; Map.of in CHOICES maps each key to its ordered allowed values and
     * would throw at class load on a duplicate key or a null.
     */
    static final List<String> TOGGLES = List.of("pvp", "monsters", "animals", "hunger", "fly", "keep-spawn-loaded",
            "autoload", "hidden", "permission", "remember-position");
    static final Map<String, List<String>> CHOICES = Map.of("game-mode",
            List.of("none", "survival", "creative", "adventure", "spectator"), "difficulty",
            List.of("none", "peaceful", "easy", "normal", "hard"), "time-lock", WorldSettings.TIME_LOCKS,
            "weather-lock", WorldSettings.WEATHER_LOCKS, "price-mode", WorldSettings.PRICE_MODES, "reset-seed",
            List.of("same", "random"));

    private WorldsPanel() {
    }

    /** Pass `result` through, redrawing the panel only when it succeeded. */
    private static Result refresh(PanelAction a, Result result) {
        if (result.success()) {
            a.refresh();
        }
        return result;
    }

    /** The browser with favourites enabled. */
    static Panel overview(PanelContext ctx, Overview o, Actions actions) {
        // Same browser with the favourites tab and the favourite toggle both shown.
        return overview(ctx, o, actions, true);
    }

    /**
     * When favoritesOn is false, the favourites tab and the detail's favourite toggle are left
     * out.
     */
    static Panel overview(PanelContext ctx, Overview o, Actions actions, boolean favoritesOn) {
        Panel panel = Panel.page(ctx.text(o.admin() ? "vmenu-admin" : "vmenu-worlds"))
                .subtitle(ctx.text(o.admin() ? "vmenu-admin-desc" : "vmenu-worlds-desc"))
                .icon(Ui.item(o.admin() ? Material.COMPASS : Material.FILLED_MAP))
                .size(Panel.Size.LARGE);

        // Each search sends the "search" key together with the admin flag, so the admin and player
        // views each keep their own search text.
        panel.child(Ui.input("search", ctx.text("panel-search"))
                .value(o.search())
                .maxLength(80)
                .search((a, value) -> refresh(a, actions.state(a.player(), o.admin(), "search", value))));

        // Picks the row whose name equals the selection, else the first row, else null when there
        // are no rows; for example, selected "nether" with rows [lobby, end] shows lobby.
        Row chosen = o.rows().stream().filter(r -> r.name().equals(o.selected())).findFirst()
                .orElse(o.rows().isEmpty() ? null : o.rows().getFirst());
        Ui.Box body = Ui.row().gap(8);
        // The empty text depends on the favourites filter, because an empty favourites list
        // differs from having no worlds at all.
        String empty = ctx.text(o.favorites() ? "favorites-empty" : "selector-none");

        if (o.admin()) {
            // The state cell shows the error text whenever error is non-blank, whatever loaded
            // says. The sort callback encodes its value as "column:descending", for example
            // "players:true", and the page callback sends the page number as a string.
            Ui.Table table = Ui.table("worlds-table")
                    .column("name", ctx.text("vmenu-worlds")).sortable()
                    .column("players", ctx.text("panel-players")).sortable()
                    .column("state", ctx.text("panel-state")).sortable()
                    .column("settings", ctx.text("panel-settings"))
                    .rows(o.rows(), r -> Ui.row(r.name())
                            .cell(r.title())
                            .cell(Integer.toString(r.players()))
                            .cell(ctx.text(r.error().isBlank() ? (r.loaded() ? "state-loaded" : "state-unloaded")
                                    : "page-state-error"))
                            .cell(r.badges().isEmpty() ? "-" : r.badges()))
                    .empty(empty)
                    .selected(chosen == null ? null : chosen.name())
                    .sort(o.sort().column(), o.sort().descending())
                    .paging(o.page(), o.pages(),
                            (a, page) -> refresh(a, actions.state(a.player(), true, "page", page.toString())),
                            (a, sort) -> refresh(a, actions.state(a.player(), true, "sort",
                                    sort.column() + ":" + sort.descending())))
                    .onSelect((a, name) -> refresh(a, actions.state(a.player(), true, "selected", name)));
            // The grow weights give the table 2 parts to the detail's 3.
            body.child(table.grow(2));
        } else {
            // The subtitle's limit suffix is "/" plus the limit only when limit is above 0; for 3
            // players and limit 10 it gets "/10", and for limit 0 it gets an empty string.
            Ui.ListView list = Ui.list("worlds-list")
                    .items(o.rows(), r -> Ui.listItem(r.name(), r.title())
                            .icon(Ui.item(r.icon()))
                            .subtitle(ctx.text("selector-players",
                                    "players", r.players(),
                                    "limit", r.limit() > 0 ? "/" + r.limit() : ""))
                            .right(r.favorite() ? ctx.text("panel-favorite") : ""))
                    .empty(empty)
                    .selected(chosen == null ? null : chosen.name())
                    .onSelect((a, name) -> refresh(a, actions.state(a.player(), false, "selected", name)));
            body.child(list.grow(2));
        }
        // With no rows there is no chosen row, so the detail column is left out.
        if (chosen != null) {
            body.child(detail(ctx, chosen, o, actions, favoritesOn).grow(3));
        }
        if (o.admin()) {
            // Admins get the performance badge above the body and no filter tabs.
            panel.children(Ui.badge(o.tps()).id("server-performance"), body);
        } else {
            Ui.Tabs tabs = Ui.tabs("world-filter");
            // Only the active tab carries the body; the others stay empty.
            if (o.favorites()) {
                inactiveTab(tabs, "all", ctx.text("panel-all"));
            } else {
                tabs.tab("all", ctx.text("panel-all"), body);
            }
            if (favoritesOn) {
                if (o.favorites()) {
                    tabs.tab("favorites", ctx.text("panel-favorites"), body);
                } else {
                    inactiveTab(tabs, "favorites", ctx.text("panel-favorites"));
                }
            }
            // The hub tab never carries the body; choosing it leaves the browser.
            inactiveTab(tabs, "hub", ctx.text("panel-hub"));
            // Hub closes the panel and calls go with action "hub" and no world. Any other tab
            // sends "favorites" as "true" or "false"; "all" sends "false".
            panel.child(tabs.select(o.favorites() ? "favorites" : "all")
                    .onTab((a, tab) -> {
                        if (tab.equals("hub")) {
                            a.closeAndThen(p -> actions.go(p, "hub", ""));
                            return Result.ok();
                        }
                        return refresh(a, actions.state(a.player(), false, "favorites",
                                Boolean.toString(tab.equals("favorites"))));
                    }));
        }
        // The arrival choice appears only for players and only when arrival is non-empty; its
        // value is "last" or "spawn".
        if (!o.admin() && !o.arrival().isEmpty()) {
            panel.child(Ui.select("arrival", ctx.text("arrival-label"))
                    .option("last", ctx.text("arrival-option-last"))
                    .option("spawn", ctx.text("arrival-option-spawn"))
                    .value(o.arrival())
                    .tooltip(ctx.text("arrival-desc"))
                    .onChange((a, value) -> refresh(a, actions.arrival(a.player(), value))));
        }
        // Previous is disabled on page 0. Next is disabled once page+1 reaches pages; on page 2 of
        // 3 it is disabled. A click sends the neighbouring page number as a string.
        if (!o.admin()) {
            panel.footer(
                    Ui.button("previous").label(ctx.text("page-back")).icon(Ui.item(Material.ARROW)).ghost()
                            .disabled(o.page() == 0)
                            .onClick(a -> refresh(a, actions.state(a.player(), false, "page", Integer.toString(o.page() - 1)))),
                    Ui.button("next").label(ctx.text("page-next")).icon(Ui.item(Material.ARROW)).ghost()
                            .disabled(o.page() + 1 >= o.pages())
                            .onClick(a -> refresh(a, actions.state(a.player(), false, "page", Integer.toString(o.page() + 1)))),
                    leave(ctx, actions, "spawn", "selector-spawn", Material.RED_BED, ""));
            // Any other trip value adds no visit or leave button.
            if (o.trip().equals("visit")) {
                panel.footer(leave(ctx, actions, "visits", "visit-button", Material.SPYGLASS, "")
                        .tooltip(ctx.text("visit-desc")));
            } else if (o.trip().equals("leave")) {
                panel.footer(leave(ctx, actions, "leave", "leave-button", Material.OAK_DOOR, "")
                        .tooltip(ctx.text("leave-desc")));
            }
            if (o.canAdmin()) {
                panel.footer(leave(ctx, actions, "admin", "selector-to-admin", Material.COMPASS, ""));
            }
        } else {
            // Each admin button closes the panel and calls go with its own action and an empty
            // world.
            panel.footer(
                    leave(ctx, actions, "create", "admin-create", Material.EMERALD, "").primary(),
                    leave(ctx, actions, "import", "admin-import", Material.CHEST, ""),
                    leave(ctx, actions, "templates", "admin-templates", Material.SPYGLASS, ""),
                    leave(ctx, actions, "groups", "admin-groups", Material.ENDER_CHEST, ""),
                    leave(ctx, actions, "reload", "admin-reload", Material.REPEATER, ""),
                    leave(ctx, actions, "list", "admin-list", Material.BOOK, ""),
                    leave(ctx, actions, "selector", "admin-selector", Material.FILLED_MAP, ""),
                    leave(ctx, actions, "config", "admin-config", Material.COMPARATOR, ""));
        }
        return panel;
    }

    // Older cores lack lazy tabs; they get an empty tab instead.
    private static void inactiveTab(Ui.Tabs tabs, String id, String label) {
        try {
            tabs.lazyTab(id, label);
        } catch (NoSuchMethodError olderCore) {
            tabs.tab(id, label, Ui.col());
        }
    }

    /**
     * Admins get heading, description, stats, error and an edit button, then return early. Players
     * also get badges, capacity, price, travel buttons, a favourite toggle and, with canAdmin,
     * edit.
     */
    private static Ui.Box detail(PanelContext ctx, Row row, Overview o,
                                 Actions actions, boolean favoritesOn) {
        Ui.Box box = Ui.col().gap(6)
                .child(Ui.heading(row.title()));
        if (!row.description().isBlank()) {
            box.child(Ui.text(row.description()));
        }
        box.child(stats(ctx, row, o.admin()));
        if (!row.error().isBlank()) {
            box.child(Ui.text(ctx.text("info-error", "error", row.error())));
        }
        if (o.admin()) {
            box.child(leave(ctx, actions, "edit", "button-edit-hover",
                    Material.COMPARATOR, row.name()).primary());
            return box;
        }
        if (row.here()) {
            box.child(Ui.badge(ctx.text("panel-here")));
        }
        // access is a text key giving why travel is blocked; it serves as the badge and as the
        // tooltip below.
        if (!row.access().isEmpty()) {
            box.child(Ui.badge(ctx.text(row.access())));
        }
        if (row.limit() > 0) {
            // The bar value is clamped to the limit while the label keeps the real count: 12
            // players with limit 10 draws a full 10/10 bar labelled with 12 and "/10".
            box.child(Ui.progress(Math.min(row.players(), row.limit()), row.limit())
                    .id("capacity")
                    .label(ctx.text("selector-players", "players", row.players(),
                            "limit", "/" + row.limit())));
        }
        if (!row.price().isEmpty()) {
            box.child(Ui.text(row.price()));
        }
        // Both travel buttons carry the world name, so leave can recheck canTravel for it at click
        // time.
        Ui.Button travel = leave(ctx, actions, "travel", "w-teleport",
                Material.ENDER_PEARL, row.name()).primary();
        Ui.Button spawn = leave(ctx, actions, "travel-spawn", "panel-spawn",
                Material.RED_BED, row.name());
        if (!row.access().isEmpty()) {
            // Blocked travel stays visible, with the reason as tooltip.
            travel.disabled(true).tooltip(ctx.text(row.access()));
            spawn.disabled(true).tooltip(ctx.text(row.access()));
        }
        box.children(travel, spawn);
        if (favoritesOn) {
            // The toggle's new value is not passed on; actions.favorite receives only the world
            // name.
            box.child(Ui.toggle("favorite", ctx.text("panel-favorite"))
                    .value(row.favorite())
                    .onChange((a, value) -> refresh(a, actions.favorite(a.player(), row.name()))));
        }
        if (o.canAdmin()) {
            box.child(leave(ctx, actions, "edit", "button-edit-hover", Material.COMPARATOR, row.name()));
        }
        return box;
    }

    private static Ui.Kv stats(PanelContext ctx, Row row, boolean admin) {
        // The type row looks up the text key "kind-" plus the row's kind, so each kind needs its
        // own key.
        Ui.Kv stats = Ui.kv().id("world-stats")
                .row(ctx.text("create-type"), ctx.text("kind-" + row.kind()))
                .row(ctx.text("w-group"), row.group())
                .row(ctx.text("panel-state"), ctx.text(row.loaded() ? "state-loaded" : "state-unloaded"))
                .row(ctx.text("panel-players"), Integer.toString(row.players()));
        // Chunk and entity counts are shown to admins only.
        if (admin) {
            stats.row(ctx.text("panel-chunks"), Integer.toString(row.chunks()))
                    .row(ctx.text("panel-entities"), Integer.toString(row.entities()));
        }
        return stats;
    }

    /** One visit offer: a terrain template with its duration and inventory mode. */
    record Trip(String id, String terrain, int seconds, String inventory) {
    }

    /** The resolved page state the panel needs every frame. */
    record Overview(List<Row> rows, boolean admin, boolean canAdmin, boolean favorites,
                    String selected, int page, int pages, String search, Ui.Sort sort,
                    String tps, String arrival, String trip) {
        /**
         * The short form sets arrival and trip to "", which hides the arrival choice and the trip
         * button.
         */
        Overview(List<Row> rows, boolean admin, boolean canAdmin, boolean favorites,
                 String selected, int page, int pages, String search, Ui.Sort sort, String tps) {
            this(rows, admin, canAdmin, favorites, selected, page, pages, search, sort, tps, "", "");
        }
    }

    /**
     * What one world shows — a row of the list and the content of the detail.
     * A non-blank `error` is shown as the world's state.
     */
    record Row(String name, String title, Material icon, String description, String kind,
               String group, boolean loaded, boolean protectedWorld, int players, int limit,
               int chunks, int entities, String error, String access,
               boolean favorite, boolean here, String price, boolean charge, String badges) {
        // Without admin badges.
        Row(String name, String title, Material icon, String description, String kind, String group,
             boolean loaded, boolean protectedWorld, int players, int limit, int chunks,
             int entities, String error, String access, boolean favorite,
             boolean here, String price, boolean charge) {
            // With badges "", the admin table shows "-" in the settings column.
            this(name, title, icon, description, kind, group, loaded, protectedWorld, players,
                    limit, chunks, entities, error, access, favorite, here, price, charge, "");
        }
    }

    /** Callbacks into the plugin behind the panel. */
    interface Actions {
        /**
         * Keys sent by this panel are search, page, sort, selected and favorites, always as
         * strings.
         */
        Result state(Player player, boolean admin, String key, String value);
        Result set(Player player, String world, String key, String value);
        Result favorite(Player player, String name);
        /**
         * Consulted by leave at click time, only for the travel and travel-spawn actions.
         */
        boolean canTravel(Player player, String world);
        /**
         * Called from closeAndThen, after the panel has closed.
         */
        void go(Player player, String action, String world);
        /**
         * By default an arrival change is accepted without doing anything.
         */
        default Result arrival(Player player, String choice) {
            return Result.ok();
        }
    }

    /** The visits list: one row per terrain template with a button to go
     *  there. While a visit is live, only a notice and a leave button show. */
    static Panel visits(PanelContext ctx, List<Trip> trips, boolean visiting,
                        Actions actions) {
        Panel panel = Panel.page(ctx.text("visit-title"))
                .subtitle(ctx.text("visit-desc"))
                .icon(Ui.item(Material.SPYGLASS))
                .size(Panel.Size.MEDIUM);
        // While a visit is live, a notice replaces the trip table.
        if (visiting) {
            panel.child(Ui.text(ctx.text("visit-busy")).id("visiting"));
        } else {
            // Rows are keyed by trip id. The go cell fires action "visit" with the trip id in the
            // world argument, and the row tooltip names the trip's inventory mode through
            // "template-inventory-" plus its value.
            panel.child(Ui.table("visit-table")
                    .column("name", ctx.text("visit-col-name"))
                    .column("terrain", ctx.text("visit-col-terrain"))
                    .column("time", ctx.text("visit-col-time"))
                    .column("go", "")
                    .rows(trips, t -> Ui.row(t.id())
                            .cell(t.id())
                            .cell(ctx.text("template-terrain-" + t.terrain()))
                            .cell(ctx.text("visit-seconds", "seconds", t.seconds()))
                            .cell(leave(ctx, actions, "visit", "visit-button",
                                    Material.ENDER_PEARL, t.id()).primary())
                            .tooltip(ctx.text("template-inventory-" + t.inventory())))
                    .empty(ctx.text("visit-none")));
        }
        // The back button fires action "selector" through go.
        panel.footer(leave(ctx, actions, "selector", "page-back", Material.ARROW, ""));
        // The leave button appears only during a live visit.
        if (visiting) {
            panel.footer(leave(ctx, actions, "leave", "leave-button",
                    Material.OAK_DOOR, "").primary());
        }
        return panel;
    }

    /**
     * A world-config enum value as a text key: the game modes use the
     * `mode-*` keys; the rest use `panel-option-*`.
     */
    static String optionKey(String value) {
        // Example: "creative" gives "mode-creative", while "none" and "peaceful" give
        // "panel-option-none" and "panel-option-peaceful".
        return List.of("survival", "creative", "adventure", "spectator").contains(value)
                ? "mode-" + value : "panel-option-" + value;
    }

    /** A page button firing a plugin seam; leaving also closes the panel. */
    private static Ui.Button leave(PanelContext ctx, Actions actions, String action,
                                   String label, Material icon, String world) {
        // The button id is the action string, so ids repeat when the same action is used twice on
        // one panel.
        return Ui.button(action).label(ctx.text(label)).icon(Ui.item(icon))
                .onClick(a -> {
                    // Travel rechecks access at click time; a refused player only sees a redraw.
                    if ((action.equals("travel") || action.equals("travel-spawn"))
                            && !actions.canTravel(a.player(), world)) {
                        a.refresh();
                        return Result.ok();
                    }
                    // The panel closes before go runs, so go receives the player after the close.
                    a.closeAndThen(p -> actions.go(p, action, world));
                    return Result.ok();
                });
    }
}
