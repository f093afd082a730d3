/*
 * Works out where a player should arrive in a world and delivers them there. arrival picks a
 * remembered position, stored per world in the player's persistent data by remember, or the world
 * spawn. land loads chunks around the target, clamps it inside the world border and runs the
 * SafeSpot search. send chains land into an asynchronous teleport. Remembered positions carry the
 * world's generation string, so positions from an earlier generation are ignored.
 */
package at.pelnolin.vystormworlds;

import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * All placement code: remembered positions, world spawns, safe landing and
 * delivery. A missing safe spot is reported as null to the caller.
 */
final class Teleports {

    private final FullMode plugin;

    Teleports(FullMode plugin) {
        this.plugin = plugin;
    }

    // ---- arrival preference ------------------------------------------------

    /** Sets or clears the mark that places the player at the world spawn. */
    void preferSpawn(Player player, boolean spawn) {
        // A BYTE flag whose presence alone matters; prefersSpawn checks only that the key exists,
        // not its value.
        NamespacedKey key = new NamespacedKey(plugin.owner(), "arrival_spawn");
        if (spawn) {
            player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        } else {
            player.getPersistentDataContainer().remove(key);
        }
    }

    boolean prefersSpawn(Player player) {
        return player.getPersistentDataContainer().has(
                new NamespacedKey(plugin.owner(), "arrival_spawn"),
                PersistentDataType.BYTE);
    }

    // ---- remembered positions ----------------------------------------------

    // One key per world, its name reduced to characters a namespaced key allows.
    private NamespacedKey lastKey(String world) {
        // Example: the world "My World" becomes the key "last/my_world", so names that differ only
        // in case or in replaced characters share one key.
        return new NamespacedKey(plugin.owner(),
                "last/" + world.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.\\-]", "_"));
    }

    void remember(Player player, Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        // Locale.ROOT keeps the decimal separator a dot, which Double.parseDouble in last needs.
        // The text has the form "x;y;z;yaw;pitch;generation".
        player.getPersistentDataContainer().set(lastKey(location.getWorld().getName()),
                PersistentDataType.STRING, String.format(Locale.ROOT, "%.2f;%.2f;%.2f;%.1f;%.1f;%s",
                        location.getX(), location.getY(), location.getZ(), location.getYaw(),
                        location.getPitch(), generation(location.getWorld())));
    }

    private String generation(World world) {
        WorldSettings settings = plugin.settings(world);
        // A world without settings gets an empty generation, and last compares against that same
        // empty string.
        return settings == null ? "" : settings.generation;
    }

    /** Returns a stored position only when it belongs to the current world generation. */
    Location last(Player player, World world) {
        String raw = player.getPersistentDataContainer().get(lastKey(world.getName()), PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }
        try {
            // The limit of -1 keeps a trailing empty field, so an empty generation still gives six
            // fields.
            String[] p = raw.split(";", -1);
            // Five-field values are treated as having an empty generation. Any generation mismatch
            // discards the position rather than placing the player in terrain that may have
            // changed.
            if (!generation(world).equals(p.length == 6 ? p[5] : "")) {
                return null;
            }
            return new Location(world, Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                    Double.parseDouble(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]));
        } catch (RuntimeException broken) {
            // A malformed number or too few fields counts as no remembered position.
            return null;
        }
    }

    // ---- targets -----------------------------------------------------------

    /** Raw target before safe-spot correction; null-free fallback to world spawn. */
    static Location spawn(World world, WorldSettings settings) {
        // Configured spawn coordinates are used exactly as given. The world spawn is a block
        // corner, so 0.5 is added to X and Z to centre on the block.
        if (settings != null && settings.spawn != null) {
            return new Location(world, settings.spawn.x(), settings.spawn.y(),
                    settings.spawn.z(), settings.spawn.yaw(), settings.spawn.pitch());
        }
        return world.getSpawnLocation().add(0.5, 0, 0.5);
    }

    /** The remembered position when enabled and valid, else the world spawn. */
    Location arrival(Player player, World world, WorldSettings settings, boolean preferLast) {
        // The remembered position is used only when the caller asks for it, the player has not set
        // the spawn mark, the config switch is on, and the world's settings (if any) allow it.
        if (preferLast && !prefersSpawn(player)
                && plugin.owner().getConfig().getBoolean("teleport.return-to-last-position", true)
                && (settings == null || settings.rememberPosition)) {
            Location last = last(player, world);
            if (last != null) {
                return last;
            }
        }
        return spawn(world, settings);
    }


    /**
     * Delivers the player to a corrected location. Reports false when no
     * placement was found or the teleport did not succeed.
     */
    void send(Player player, Location target, Consumer<Boolean> done) {
        land(player, target, spot -> {
            if (spot == null) {
                done.accept(false);
                return;
            }
            // The teleport runs only after land has found a spot. Its result goes back through
            // plugin.tasks().now, and a null or failed result counts as false because only
            // Boolean.TRUE is accepted.
            plugin.core().compat().platform()
                    .teleportAsync(player, spot, PlayerTeleportEvent.TeleportCause.PLUGIN)
                    .whenComplete((ok, failure) -> plugin.tasks().now(
                            () -> done.accept(Boolean.TRUE.equals(ok))));
        });
    }

    /**
     * Loads, clamps, corrects and safety-checks the target WITHOUT
     * teleporting. Delivers the corrected position, or null when the player
     * went offline, the world is no longer loaded or no safe spot exists.
     */
    void land(Player player, Location target, Consumer<Location> done) {
        World world = target.getWorld();
        // The configured radius is clamped to 0–32, default 8, and is used both for chunk loading
        // and for the search.
        int radius = Math.clamp(plugin.owner().getConfig().getInt("teleport.safe-radius", 8), 0, 32);
        // Load the chunks around the target before searching for a safe spot.
        Location inside = withinBorder(target);
        // The search below reads only loaded chunks, so loading comes first; the rest runs in the
        // callback after loading.
        plugin.manager().loadAround(world, inside.getBlockX(), inside.getBlockZ(),
                radius, () -> {
                    // While loading, the player may have left or the world may have been unloaded
                    // or replaced; comparing against the currently loaded instance catches both.
                    if (!player.isOnline() || !world.equals(WorldManager.loaded(world.getName()))) {
                        done.accept(null);
                        return;
                    }
                    // Clamped again because the border is read fresh at this point, after the
                    // loading delay.
                    Location spot = landing(withinBorder(inside), radius,
                            Features.on(plugin.owner().getConfig(), "teleport.safe-spot.enabled"));
                    if (spot == null) {
                        // The player is told here, so callers that get null do not need to send
                        // their own message.
                        plugin.lang().send(player, "no-safe-spot", "world", world.getName());
                    }
                    done.accept(spot);
                });
    }

    /** The safe spot near the target when enabled, else the target itself. */
    static Location landing(Location target, int radius, boolean safeSpot) {
        return safeSpot ? safe(target, radius) : target;
    }

    /** Pulls the X/Z of a target inside the world border so placement can
        never put a player outside it. */
    private static Location withinBorder(Location location) {
        // A null border leaves the location as it is.
        WorldBorder border = location.getWorld().getWorldBorder();
        if (border == null) {
            return location;
        }
        // Example: border size 100 centred at 0 gives half 49.69, so X 80 becomes 49.69. The
        // margin keeps the point strictly inside, and max(0, …) handles a border narrower than the
        // margin.
        double half = Math.max(0, border.getSize() / 2 - 0.31);
        Location centre = border.getCenter();
        Location inside = location.clone();
        inside.setX(Math.clamp(location.getX(), centre.getX() - half, centre.getX() + half));
        inside.setZ(Math.clamp(location.getZ(), centre.getZ() - half, centre.getZ() + half));
        return inside;
    }

    /**
     * Nearest safe foot position to target: the target itself when safe and
     * inside the border, then a nearby spot, then the top of the target
     * column. Only loaded chunks are inspected; an unloaded chunk is a hazard.
     */
    static Location safe(Location target, int radius) {
        World world = target.getWorld();
        // In the nether, a target below 127 caps the search at 127 so it stays under the roof.
        // Otherwise the cap is the top usable Y.
        int maxY = world.getEnvironment() == World.Environment.NETHER
                && target.getBlockY() < 127 ? 127 : world.getMaxHeight() - 1;
        WorldBorder border = world.getWorldBorder();
        Location centre = border == null ? null : border.getCenter();
        // A slightly smaller margin (0.3) than withinBorder, so a point that withinBorder clamped
        // still passes this test.
        double half = border == null ? Double.MAX_VALUE : border.getSize() / 2 - 0.3;
        // Block classifier for SafeSpot. The border test uses the block centre (x+0.5). Below the
        // world counts as danger and above it as free air. An unloaded chunk counts as danger, so
        // the search never loads chunks.
        SafeSpot.Blocks blocks = (x, y, z) -> {
            if (centre != null && (Math.abs(x + 0.5 - centre.getX()) > half
                    || Math.abs(z + 0.5 - centre.getZ()) > half)) {
                return SafeSpot.Kind.DANGER; // outside the border, per axis
            }
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                return y < world.getMinHeight() ? SafeSpot.Kind.DANGER : SafeSpot.Kind.FREE;
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return SafeSpot.Kind.DANGER;
            }
            return SafeSpot.classify(world.getBlockAt(x, y, z).getType());
        };
        int bx = target.getBlockX();
        int by = target.getBlockY();
        int bz = target.getBlockZ();
        // the target must sit inside the border
        boolean insideBorder = centre == null || (Math.abs(target.getX() - centre.getX()) <= half
                && Math.abs(target.getZ() - centre.getZ()) <= half);
        // The exact target is kept (not re-centred) when its own column passes the safety check.
        if (insideBorder && SafeSpot.safe(blocks, bx, by, bz)) {
            return target;
        }
        // The start Y is held one below the cap so the search starts under it.
        SafeSpot.Spot found = SafeSpot.find(blocks, bx, Math.min(by, maxY - 1), bz,
                radius, 24, world.getMinHeight(), maxY);
        // Only in a loaded column, because getHighestBlockYAt would otherwise read an unloaded
        // chunk. The spot one above the highest block is accepted only if it is under the cap and
        // safe.
        if (found == null && world.isChunkLoaded(bx >> 4, bz >> 4)) {
            // Fall back to the top of the target column.
            int top = world.getHighestBlockYAt(bx, bz) + 1;
            if (top < maxY && SafeSpot.safe(blocks, bx, top, bz)) {
                found = new SafeSpot.Spot(bx, top, bz);
            }
        }
        if (found == null) {
            return null;
        }
        // A found block becomes its centre point, and the original facing is kept.
        return new Location(world, found.x() + 0.5, found.y(), found.z() + 0.5,
                target.getYaw(), target.getPitch());
    }
}
