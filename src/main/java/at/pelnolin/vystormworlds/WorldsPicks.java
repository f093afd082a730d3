/*
 * Opens the player and map pickers on two paths: from a live panel action, where the picker opens
 * over the page and returns a Result, or from a player and context on the chest path, where back()
 * decides where the picker returns. The session helpers act only when the context is a
 * FallbackContext and otherwise do nothing or return null. Picking a border centre on the panel
 * path stages the change into the pending draft kept in the picker session, while the chest path
 * applies it at once with setNow.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.panel.FallbackContext;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickKind;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.Picked;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;
import Vystorm.vystorm_core.picker.PlayerSource;
import Vystorm.vystorm_core.picker.WorldPick;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Multiworld pickers that open over the page and answer into it, with a chest
 * fallback for the standalone command path.
 */
final class WorldsPicks {

    /** Session key for the tab. */
    static final String TAB = "tab";

    /** Session key of the staged settings draft. */
    static final String PENDING = "pending";

    private WorldsPicks() {
    }

    /** Whether pickers can open at all. */
    static boolean available(FullMode plugin) {
        return plugin.core().gui().pickers().available();
    }

    /** Bind the standalone-command path to the module's existing chest UI. */
    static void contextFallback(PanelSpec.Builder spec, Chest chest) {
        // The context's arg is passed to the chest as the world name.
        spec.contextFallback((player, ctx) -> chest.open(player, ctx.arg(), ctx));
    }

    /** A session value, or null outside a fallback context. */
    static Object get(Object ctx, String key) {
        return ctx instanceof FallbackContext c ? c.session().get(key) : null;
    }

    /** Store one value in the session; ignored outside a fallback context. */
    static void put(Object ctx, String key, Object value) {
        if (ctx instanceof FallbackContext c) {
            c.session().put(key, value);
        }
    }

    /** Show a returned picker result once, then mark it shown. */
    static void result(Object ctx, Consumer<Result> show) {
        // show runs only when a result is present, and resultShown is called right after so that
        // result is marked as shown.
        if (ctx instanceof FallbackContext c) {
            c.result().ifPresent(r -> {
                show.accept(r);
                c.resultShown();
            });
        }
    }

    /** Where the picker returns: the fallback context's panel, else the
     *  world's settings panel. */
    private static PickReturn back(WorldMenu menu, String world, Object ctx) {
        // Without a FallbackContext the return target is the owner's "world-settings" panel,
        // opened with the world name.
        return ctx instanceof FallbackContext c
                ? PickReturn.panel(c)
                : PickReturn.panel(menu.plugin().owner(), "world-settings", world);
    }

    // ---- players ------------------------------------------------------

    /** Send picked players to a world — the typeahead opens over the page. */
    static Result send(WorldMenu menu, PanelAction a, String world) {
        return menu.plugin().core().gui().pickers()
                .players(a, sendPick(menu, world));
    }

    /** The menu-plugin path: the picker opens over the chest and returns
     *  through back(). */
    static void send(WorldMenu menu, Player player, String world, Object ctx) {
        menu.plugin().core().gui().pickers()
            .players(menu.plugin().owner(), player, sendPick(menu, world), back(menu, world, ctx));
    }

    /**
     * Offers online, nearby and searched players, including the viewer; only online candidates are
     * listed, and up to 20 can be chosen.
     */
    private static PlayerPick sendPick(WorldMenu menu, String world) {
        var lang = menu.plugin().lang();
        return PlayerPick.builder(lang.ref("page-send-title"))
            .subtitle(lang.ref("page-send-desc"))
            .sources(PlayerSource.ONLINE, PlayerSource.NEARBY, PlayerSource.SEARCH)
            .includeSelf(true)
            .filter((viewer, c) -> c.online())
            .multiple(20).confirmLabel(lang.ref("page-send"))
            .onPick((viewer, picks) -> {
                // Filtering again keeps only players still online when the pick is confirmed,
                // since someone may log off after being listed.
                List<String> names = picks.chosen().stream()
                    .filter(PickedPlayer::online).map(PickedPlayer::name).toList();
                return menu.send(viewer, world, names);
            }).build();
    }

    // ---- the world: spawn points and the border centre ----------------

    /** Shared wiring for the two map pickers: only the edited world is offered,
     *  and a picked block yields the spot one block above it. */
    private static WorldPick spot(WorldMenu menu, String world, String title,
                                  PickKind kind, Done done) {
        var lang = menu.plugin().lang();
        // Only the edited world is offered, matched without regard to case, within a reach of 32.
        return WorldPick.builder(lang.ref(title)).subtitle(lang.ref(title + "-desc"))
            .target(kind).reach(32)
            .worlds(w -> w.getName().equalsIgnoreCase(world))
            .onPick((viewer, c) -> {
                World w = menu.plugin().owner().getServer()
                    .getWorld(c.target().world());
                // The world is looked up by the target's name, and an error is returned when it is
                // not loaded on the server.
                if (w == null) {
                    return Result.error(lang.plain(viewer, "stand-in-world", "world", world));
                }
                // A position keeps its exact coordinates and rotation. Any other target stands on
                // the block: cell (10, 64, -3) gives (10.5, 65, -2.5), with the viewer's yaw and
                // pitch 0.
                Location at = switch (c.target()) {
                    case Picked.Position p -> new Location(w,
                        p.at().x(), p.at().y(), p.at().z(), p.yaw(), p.pitch());
                    default -> {
                        var cell = c.target().cell();
                        yield new Location(w, cell.x() + 0.5, cell.y() + 1,
                            cell.z() + 0.5, viewer.getLocation().getYaw(), 0);
                    }
                };
                return done.apply(viewer, at, c.session());
            }).build();
    }

    /** Set the world's spawn point from the picked position. */
    static Result spawn(WorldMenu menu, PanelAction a, String world) {
        // On the panel path the spawn is applied at once through spawnAt.
        return menu.plugin().core().gui().pickers().world(a,
            spot(menu, world, "page-spawn-pick", PickKind.POSITION,
                (p, at, s) -> menu.spawnAt(p, world, at)));
    }

    static void spawn(WorldMenu menu, Player player, String world, Object ctx) {
        menu.plugin().core().gui().pickers()
            .world(menu.plugin().owner(), player,
            spot(menu, world, "page-spawn-pick", PickKind.POSITION,
                (p, at, s) -> menu.spawnAt(p, world, at)), back(menu, world, ctx));
    }

    /** Stage the picked block as the border centre. */
    static Result center(WorldMenu menu, PanelAction a, String world) {
        return menu.plugin().core().gui().pickers().world(a,
            spot(menu, world, "page-center-pick", PickKind.BLOCK, (p, at, session) -> {
                // The session holds the pending draft; the staged change goes back into it.
                Map<String, String> pending =
                    WorldMenu.pending(session.get(PENDING));
                // The map is written back to the session whether or not staging succeeded.
                Result staged = menu.stage(p, world, pending,
                    "border-center", WorldMenu.center(at.getX(), at.getZ()));
                session.put(PENDING, pending);
                return staged;
            }));
    }

    static void center(WorldMenu menu, Player player, String world, Object ctx) {
        // On the chest path there is no draft, so setNow applies the centre immediately.
        menu.plugin().core().gui().pickers()
            .world(menu.plugin().owner(), player,
            spot(menu, world, "page-center-pick", PickKind.BLOCK,
                (p, at, s) -> menu.setNow(p, world, "border-center",
                    WorldMenu.center(at.getX(), at.getZ()))), back(menu, world, ctx));
    }

    @FunctionalInterface
    interface Done {
        Result apply(Player player, Location at, PanelSession session);
    }

    @FunctionalInterface
    interface Chest {
        void open(Player player, String world, Object ctx);
    }
}
