/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the picker service
 * (gui().pickers()). A picker is shown to the player as chat lines and answered from the console with
 * `vpick <player> players <name...> | position <world> <x> <y> <z> [yaw pitch] | block <world> <x> <y> <z> |
 * cancel`; the pick goes to the handler, and the result back to the panel or fallback it came from. */
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.LangService;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelService;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** Player and world pickers opening over a panel or a chest. */
public final class PickerService implements Listener {
    /**
     * Keeps at most one open picker per player in a map keyed by UUID; a second show replaces the
     * entry without calling the earlier one's return callback. Each console answer is checked in
     * turn against the open pick: its kind, the count of names, the candidate set recomputed at
     * answer time, typed names under SEARCH through the same self and filter test, the world
     * predicate and, when reach is above zero, the distance. The first failed check comes back as
     * text. On success or cancel the entry is removed before the handler and the callback run, and
     * cancel hands the callback a null result. Quitting drops the entry without any callback.
     */
    private static final double NEARBY = 32;

    /** An open picker: one of the two picks, the session it works in, and where it returns with its result. */
    private record Open(PlayerPick players, WorldPick world, PanelSession session, BiConsumer<Player, Result> back) { }

    private final CorePlugin core;
    private final Map<UUID, Open> open = new HashMap<>();

    public PickerService(CorePlugin core) {
        this.core = core;
        core.getServer().getPluginManager().registerEvents(this, core);
        core.getServer().getCommandMap().register("vystorm_core", new Command("vpick", "Answers a player's open picker",
                "vpick <player> players <name...> | position <world> <x> <y> <z> [yaw pitch] | block <world> <x> <y> <z> | cancel",
                List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                String refusal = answer(args);
                if (refusal != null) sender.sendMessage(refusal);
                return true;
            }
        });
    }

    public boolean available() { return true; }

    /** Opens a player picker over the live panel; after the pick the panel is rendered again. */
    public Result players(PanelAction action, PlayerPick pick) {
        show(action.player(), new Open(pick, null, action.session(), live(action)));
        return Result.ok();
    }

    /** Opens a player picker from a chest; after the pick it returns to {@code back}. */
    public void players(Plugin owner, Player player, PlayerPick pick, PickReturn back) {
        show(player, new Open(pick, null, session(player, back), back(back)));
    }

    /** Opens a world pick over the live panel. */
    public Result world(PanelAction action, WorldPick pick) {
        show(action.player(), new Open(null, pick, action.session(), live(action)));
        return Result.ok();
    }

    /** Opens a world pick from a chest; after the pick it returns to {@code back}. */
    public void world(Plugin owner, Player player, WorldPick pick, PickReturn back) {
        show(player, new Open(null, pick, session(player, back), back(back)));
    }

    private static BiConsumer<Player, Result> live(PanelAction action) {
        return (player, result) -> {
            PanelService.tell(player, result);
            action.refresh();
        };
    }

    private Panels panels(PickReturn back) { return core.gui().panels().of(back.owner); }

    private PanelSession session(Player player, PickReturn back) {
        return back.context != null ? back.context.session() : panels(back).session(player, back.panelId);
    }

    private BiConsumer<Player, Result> back(PickReturn back) {
        return back.context != null ? (player, result) -> back.context.reopen(result)
                : (player, result) -> panels(back).reopen(player, back.panelId, back.arg, result);
    }

    private void show(Player player, Open pick) {
        open.put(player.getUniqueId(), pick);
        List<String> lines = new ArrayList<>();
        if (pick.players() != null) {
            PlayerPick p = pick.players();
            lines.add("[pick players] " + text(p.titleRef, p.subtitleRef, player));
            List<String> names = candidates(player, p).keySet().stream().toList();
            lines.add("  candidates: " + (names.isEmpty() ? "(none)" : String.join(", ", names))
                    + (p.sources.contains(PlayerSource.SEARCH) ? " (any name may be searched)" : ""));
            lines.add("  choose 1.." + p.multiple + (p.confirmLabelRef == null ? ""
                    : ", confirm \"" + LangService.resolve(p.confirmLabelRef, player) + "\""));
        } else {
            WorldPick w = pick.world();
            lines.add("[pick " + w.kind.name().toLowerCase(Locale.ROOT) + "] " + text(w.titleRef, w.subtitleRef, player));
            List<String> worlds = core.getServer().getWorlds().stream().filter(w.worlds).map(World::getName).toList();
            lines.add("  worlds: " + (worlds.isEmpty() ? "(none)" : String.join(", ", worlds))
                    + (w.reach > 0 ? ", reach " + w.reach + " blocks" : ""));
        }
        for (String line : lines) player.sendMessage(Component.text(line));
    }

    private static String text(String titleRef, String subtitleRef, Player viewer) {
        String subtitle = subtitleRef == null ? "" : LangService.resolve(subtitleRef, viewer);
        return LangService.resolve(titleRef, viewer) + (subtitle.isEmpty() ? "" : " — " + subtitle);
    }

    /** The offered players by name: from the pick's sources, without the viewer unless asked, through the filter. */
    private Map<String, PickedPlayer> candidates(Player viewer, PlayerPick pick) {
        Map<String, PickedPlayer> offered = new LinkedHashMap<>();
        Location here = viewer.getLocation();
        for (Player other : core.getServer().getOnlinePlayers()) {
            Location there = other.getLocation();
            boolean near = there.getWorld() == here.getWorld() && Math.pow(there.getX() - here.getX(), 2)
                    + Math.pow(there.getY() - here.getY(), 2) + Math.pow(there.getZ() - here.getZ(), 2) <= NEARBY * NEARBY;
            if (!pick.sources.contains(PlayerSource.ONLINE) && !(pick.sources.contains(PlayerSource.NEARBY) && near)) continue;
            if (offerable(viewer, pick, new PickedPlayer(other.getName(), true))) offered.put(other.getName(), new PickedPlayer(other.getName(), true));
        }
        return offered;
    }

    private static boolean offerable(Player viewer, PlayerPick pick, PickedPlayer candidate) {
        return (pick.includeSelf || !candidate.name().equalsIgnoreCase(viewer.getName())) && pick.filter.test(viewer, candidate);
    }

    /** Handles one vpick line; returns a refusal for the console, or null. */
    private String answer(String[] args) {
        if (args.length < 2) return "usage: vpick <player> players <name...> | position <world> <x> <y> <z> [yaw pitch]"
                + " | block <world> <x> <y> <z> | cancel";
        Player player = core.getServer().getPlayerExact(args[0]);
        if (player == null) return "no online player " + args[0];
        Open pick = open.get(player.getUniqueId());
        if (pick == null) return player.getName() + " has no open picker";
        switch (args[1]) {
            case "cancel" -> {
                open.remove(player.getUniqueId());
                pick.back().accept(player, null);
                return null;
            }
            case "players" -> {
                if (pick.players() == null) return "the open picker is a world pick";
                PlayerPick p = pick.players();
                List<String> names = List.of(args).subList(2, args.length);
                if (names.isEmpty() || names.size() > p.multiple) return "choose 1.." + p.multiple + " players";
                Map<String, PickedPlayer> offered = candidates(player, p);
                Map<String, PickedPlayer> chosen = new LinkedHashMap<>();
                for (String name : names) {
                    Player online = core.getServer().getPlayerExact(name);
                    PickedPlayer candidate = online != null ? new PickedPlayer(online.getName(), true) : new PickedPlayer(name, false);
                    if (!offered.containsKey(candidate.name())
                            && !(p.sources.contains(PlayerSource.SEARCH) && offerable(player, p, candidate)))
                        return name + " cannot be picked here";
                    chosen.put(candidate.name().toLowerCase(Locale.ROOT), candidate);
                }
                open.remove(player.getUniqueId());
                pick.back().accept(player, p.onPick.apply(player, new PlayerPick.Selection(List.copyOf(chosen.values()))));
                return null;
            }
            case "position", "block" -> {
                if (pick.world() == null) return "the open picker is a player pick";
                WorldPick w = pick.world();
                boolean position = args[1].equals("position");
                if (position != (w.kind == PickKind.POSITION)) return "this picker takes a " + w.kind.name().toLowerCase(Locale.ROOT);
                if (args.length != 6 && !(position && args.length == 8))
                    return "usage: vpick <player> " + args[1] + " <world> <x> <y> <z>" + (position ? " [yaw pitch]" : "");
                World world = core.getServer().getWorld(args[2]);
                if (world == null || !w.worlds.test(world)) return "world " + args[2] + " cannot be picked here";
                double[] at = new double[5];
                try {
                    for (int i = 3; i < args.length; i++) at[i - 3] = Double.parseDouble(args[i]);
                } catch (NumberFormatException bad) {
                    return "numbers expected";
                }
                // A client picks only what it sees: in its own world, within the pick's reach.
                Location here = player.getLocation();
                if (w.reach > 0 && (here.getWorld() != world || Math.pow(at[0] - here.getX(), 2) + Math.pow(at[1] - here.getY(), 2)
                        + Math.pow(at[2] - here.getZ(), 2) > (double) w.reach * w.reach))
                    return args[2] + " " + args[3] + " " + args[4] + " " + args[5] + " is out of " + player.getName()
                            + "'s reach (" + w.reach + " blocks)";
                Picked target;
                if (position) {
                    Location facing = player.getLocation();
                    target = new Picked.Position(world.getName(), new Picked.Vec(at[0], at[1], at[2]),
                            args.length == 8 ? (float) at[3] : facing.getYaw(), args.length == 8 ? (float) at[4] : facing.getPitch());
                } else {
                    target = new Picked.Block(world.getName(), new Picked.Cell((int) Math.floor(at[0]),
                            (int) Math.floor(at[1]), (int) Math.floor(at[2])));
                }
                open.remove(player.getUniqueId());
                pick.back().accept(player, w.onPick.apply(player, new WorldPick.Selection(target, pick.session())));
                return null;
            }
            default -> {
                return "unknown answer " + args[1];
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { open.remove(event.getPlayer().getUniqueId()); }
}
