/*
 * Redirects player and entity portal travel between the worlds of a family: an overworld plus its
 * linked nether and end. targetName resolves the destination world name from the family's
 * settings, and the two event handlers then either rewrite the destination, cancel the trip, or
 * leave vanilla behaviour alone. sync mirrors the same links into the configuration of a
 * separately loaded portal plugin, keeping the values it overwrote so they can be restored on the
 * next call.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

final class PortalLinks {
    private final FullMode plugin;
    private final Map<String, Object> originals = new HashMap<>();
    private final Map<String, String> synced = new HashMap<>();

    PortalLinks(FullMode plugin) {
        this.plugin = plugin;
    }

    /**
     * Null when no link applies or when the linked world is not currently loaded.
     */
    World target(World source, World.Environment portal) {
        String name = targetName(source, portal);
        return name == null ? null : WorldManager.loaded(name);
    }

    /**
     * The family settings are the ones the registry returns for this world's family; when that is
     * the very same object as self, this world is the family's root overworld.
     */
    private String targetName(World source, World.Environment portal) {
        WorldSettings self = plugin.settings(source);
        if (self == null) return null;
        WorldSettings family = plugin.registry().family(self.name);
        if (family == null) return null;
        // From an overworld, a nether portal follows the nether link and any other portal follows
        // the end link.
        if (source.getEnvironment() == World.Environment.NORMAL) {
            return portal == World.Environment.NETHER
                    ? link(family.netherDisabled, family.nether, family.name + "_nether")
                    : link(family.endDisabled, family.end, family.name + "_the_end");
        }
        // Using the portal that matches the current dimension, such as a nether portal inside a
        // nether world, leads back to the family's root world.
        if (source.getEnvironment() == portal) return family == self ? null : family.name;
        // An end world with a nether portal has no destination.
        if (source.getEnvironment() == World.Environment.THE_END && portal == World.Environment.NETHER) return null;
        return family == self ? null : portal == World.Environment.NETHER
                ? link(family.netherDisabled, family.nether, family.name + "_nether")
                : link(family.endDisabled, family.end, family.name + "_the_end");
    }

    /**
     * Scans the 3x3x3 block cube around the origin for a portal block and returns the first kind
     * found.
     */
    private static World.Environment portalKind(EntityPortalEvent event) {
        Location origin = event.getFrom();
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    Material type = origin.getBlock().getRelative(x, y, z).getType();
                    if (type == Material.END_PORTAL) return World.Environment.THE_END;
                    if (type == Material.NETHER_PORTAL) return World.Environment.NETHER;
                }
            }
        }
        // With no portal block nearby, the kind is inferred from the environments: if either side
        // is an end world it counts as an end portal, otherwise if either side is a nether world
        // it counts as a nether portal. Same-world moves are ignored.
        World target = event.getTo() == null ? null : event.getTo().getWorld();
        if (target == null || target.equals(origin.getWorld())) return null;
        if (target.getEnvironment() == World.Environment.THE_END || origin.getWorld().getEnvironment() == World.Environment.THE_END) return World.Environment.THE_END;
        if (target.getEnvironment() == World.Environment.NETHER || origin.getWorld().getEnvironment() == World.Environment.NETHER) return World.Environment.NETHER;
        return null;
    }

    /**
     * An explicit world name is used as written, without checking the registry; otherwise the
     * conventional name is used only if registered, e.g. family lobby gives lobby_nether.
     */
    private String link(boolean disabled, String explicit, String convention) {
        if (disabled) return null;
        if (!explicit.isBlank()) return explicit;
        return plugin.registry().contains(convention) ? convention : null;
    }

    private boolean managed(World world) {
        return plugin.settings(world) != null;
    }

    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.owner(), PlayerPortalEvent.class, EventStage.ADJUST, this::playerPortal);
        stages.handle(plugin.owner(), EntityPortalEvent.class, EventStage.ADJUST, this::entityPortal);
    }

    /**
     * Skipped when portals are switched off, and for core or server worlds, so vanilla travel
     * applies there.
     */
    public void playerPortal(PlayerPortalEvent event) {
        World from = event.getFrom().getWorld();
        if (from == null || !Features.on(plugin.owner().getConfig(), "portals.enabled")
                || plugin.rules().coreWorld(from) || WorldManager.serverWorld(from)) return;
        // Nether trips are scaled to the target's coordinates, while end trips land on
        // endArrival's spot; other teleport causes are not touched.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            World target = target(from, World.Environment.NETHER);
            if (target == null) {
                blockIfWanted(event, from, World.Environment.NETHER);
                return;
            }
            event.setTo(scaled(event.getFrom(), target));
        } else if (event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            World target = target(from, World.Environment.THE_END);
            if (target == null) {
                blockIfWanted(event, from, World.Environment.THE_END);
                return;
            }
            event.setTo(endArrival(event.getPlayer(), target));
        }
    }

    /**
     * Unlike players, entities give no teleport cause, so portalKind works out which portal was
     * used.
     */
    public void entityPortal(EntityPortalEvent event) {
        World from = event.getFrom().getWorld();
        if (from == null || !Features.on(plugin.owner().getConfig(), "portals.enabled")
                || plugin.rules().coreWorld(from) || WorldManager.serverWorld(from)
                || event.getTo() == null) return;
        World.Environment portal = portalKind(event);
        if (portal == null) return;
        World target = target(from, portal);
        if (target == null) {
            // Same rule as blockIfWanted, without a message: cancel when a destination is
            // configured but not loaded, or when an unlinked managed world is set to block.
            if (targetName(from, portal) != null || (managed(from)
                    && "block".equalsIgnoreCase(plugin.owner().getConfig().getString("portals.unlinked", "vanilla"))))
                event.setCancelled(true);
            return;
        }
        event.setTo(portal == World.Environment.NETHER ? scaled(event.getFrom(), target) : endArrival(null, target));
    }

    /**
     * When a destination is named but not loaded, the player is told its name; otherwise, if
     * portals.unlinked is block (default vanilla) and the world is managed, the trip is silently
     * stopped with an action-bar note.
     */
    private void blockIfWanted(PlayerPortalEvent event, World from, World.Environment portal) {
        String destination = targetName(from, portal);
        if (destination != null) {
            event.setCancelled(true);
            plugin.lang().send(event.getPlayer(), "not-loaded", "world", destination);
        } else if (managed(from) && "block".equalsIgnoreCase(plugin.owner().getConfig().getString("portals.unlinked", "vanilla"))) {
            event.setCancelled(true);
            plugin.lang().actionBar(event.getPlayer(), "portal-unlinked");
        }
    }

    /**
     * Overworld to nether divides coordinates by 8 and the reverse multiplies by 8, e.g. x=800
     * becomes 100.
     */
    static Location scaled(Location from, World target) {
        double factor = scale(from.getWorld()) / scale(target);
        double x = from.getX() * factor;
        double z = from.getZ() * factor;
        WorldBorder border = target.getWorldBorder();
        // Keeps arrivals 16 blocks inside the border; a 1000-wide border centred at 0 allows x and
        // z in -484..484.
        double half = Math.max(0D, border.getSize() / 2D - 16D);
        x = Math.clamp(x, border.getCenter().getX() - half, border.getCenter().getX() + half);
        z = Math.clamp(z, border.getCenter().getZ() - half, border.getCenter().getZ() + half);
        // Y stays between one above the minimum height and 120 in a nether, or two below the build
        // limit elsewhere.
        double y = Math.clamp(from.getY(), target.getMinHeight() + 1,
                target.getEnvironment() == World.Environment.NETHER ? 120 : target.getMaxHeight() - 2);
        return new Location(target, x, y, z, from.getYaw(), from.getPitch());
    }

    static double scale(World world) {
        return world.getEnvironment() == World.Environment.NETHER ? 8D : 1D;
    }

    /**
     * Passing null for player skips the respawn check, as entityPortal does.
     */
    private Location endArrival(Player player, World target) {
        if (target.getEnvironment() == World.Environment.THE_END) {
            try {
                // Builds a 5x5 obsidian floor at y=48 around x=100, z=0 and clears the three
                // layers above it, so the arrival at 100.5, 49, 0.5 always has a place to stand;
                // failures are only logged.
                for (int x = 98; x <= 102; x++)
                    for (int z = -2; z <= 2; z++) {
                        target.getBlockAt(x, 48, z).setType(Material.OBSIDIAN);
                        for (int y = 49; y <= 51; y++) target.getBlockAt(x, y, z).setType(Material.AIR);
                    }
            } catch (RuntimeException failure) {
                plugin.owner().getLogger().log(Level.FINE, "End platform", failure);
            }
            return new Location(target, 100.5, 49D, .5, 90F, 0F);
        }
        if (player != null) {
            // A player's respawn point is used only if it lies in the target world; otherwise the
            // world's spawn is used.
            Location respawn = player.getRespawnLocation();
            if (respawn != null && target.equals(respawn.getWorld())) return respawn;
        }
        return Teleports.spawn(target, plugin.settings(target));
    }

    void sync() {
        sync(plugin.owner().getConfig().getBoolean("portals.sync-vystorm-portals", true));
    }

    /**
     * Each call first undoes the previous sync, then writes fresh links when enabled.
     */
    void sync(boolean enabled) {
        // Nothing was written before and nothing is to be written, so the portal plugin is not
        // even looked up.
        if (!enabled && synced.isEmpty()) return;
        Plugin portals = plugin.owner().getServer().getPluginManager().getPlugin("VystormPortals");
        if (portals == null || !portals.isEnabled()) return;
        try {
            FileConfiguration config = portals.getConfig();
            // A key is restored only if it still holds the value written here, so edits made since
            // then are kept.
            for (Map.Entry<String, String> entry : synced.entrySet())
                if (entry.getValue().equals(config.getString(entry.getKey())))
                    config.set(entry.getKey(), originals.get(entry.getKey()));
            synced.clear();
            originals.clear();
            if (!enabled) return;
            // Only loaded overworlds are scanned; each link is written in both directions under
            // keys built from world UIDs.
            for (WorldSettings w : plugin.registry().all()) {
                World world = WorldManager.loaded(w.name);
                if (world == null || world.getEnvironment() != World.Environment.NORMAL) continue;
                World nether = target(world, World.Environment.NETHER);
                World end = target(world, World.Environment.THE_END);
                if (nether != null) {
                    synced.put("world-links." + world.getUID() + ".nether", nether.getName());
                    synced.put("world-links." + nether.getUID() + ".overworld", world.getName());
                }
                if (end != null) {
                    synced.put("world-links." + world.getUID() + ".end", end.getName());
                    synced.put("world-links." + end.getUID() + ".overworld", world.getName());
                }
            }
            // The prior value of each key is saved before overwriting so the next call can restore
            // it.
            synced.forEach((key, value) -> {
                originals.put(key, config.get(key));
                config.set(key, value);
            });
        } catch (RuntimeException | LinkageError failure) {
            plugin.owner().getLogger().log(Level.FINE, "VystormPortals link sync skipped", failure);
        }
    }
}
