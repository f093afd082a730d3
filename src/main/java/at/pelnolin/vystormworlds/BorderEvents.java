/*
 * Keeps each world's border at its configured size and centre and, on a per-world schedule,
 * shrinks it to a percentage of that size over some minutes, holds it, then grows it back. tick
 * drives everything: it first restores events whose restore time has passed. Then, for each
 * registered world, it re-plans when the schedule text changed, sends the five- and one-minute
 * warnings once each, and starts the event when its moment comes. The running map is the shared
 * state: while a world has an entry, apply leaves its border alone and onEntry tells arriving
 * players about the zone, and restore or close remove the entry and put the size back.
 */
package at.pelnolin.vystormworlds;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;

/**
 * Applies each world's configured border and runs scheduled border events:
 * the border shrinks for a while, is held, and is then restored. Master
 * switches {@code border-events.enabled} and {@code border.enabled}.
 */
final class BorderEvents {

    private final FullMode plugin;
    /**
     * restoreAt and shrinkEnds are epoch milliseconds from System.currentTimeMillis; originalSize
     * is the configured border when the shrink began, used when the world no longer has a border
     * of its own.
     */
    record Running(long restoreAt, long shrinkEnds, double originalSize) {}

    /** Next scheduled event time, per world key. */
    private final java.util.Map<String, java.time.ZonedDateTime> next = new java.util.HashMap<>();
    /**
     * The schedule text each world was last planned from; a change in that text is what makes tick
     * compute a fresh due time.
     */
    private final java.util.Map<String, String> seen = new java.util.HashMap<>();
    /**
     * Warning stage reached per world: 1 after the five-minute warning, 2 after the one-minute
     * warning, so each is sent once per due time.
     */
    private final java.util.Map<String, Integer> warned = new java.util.HashMap<>();
    /** Shrinks in progress, keyed by {@link WorldRegistry#key}. */
    private final java.util.Map<String, Running> running = new java.util.HashMap<>();

    BorderEvents(FullMode plugin) {
        this.plugin = plugin;
    }

    // ─── arithmetic ─────────────────────────────────────────────────────────────

    /** The size a shrink to {@code percent} ends at — a floor of 16, not zero. */
    static double target(int size, int percent) {
        // The percent is clamped to 1..99 first, so a shrink never reaches the full size; e.g.
        // size 1000 at 25 gives 250.0, while size 40 at 25 gives 10 and is raised to 16.
        return Math.max(16, size * Math.clamp(percent, 1, 99) / 100.0);
    }

    /** Parse {@code "x, z"} or {@code "spawn"}; {@code null} when it is neither. */
    static double[] center(String text, org.bukkit.Location spawn) {
        // A missing, blank or "spawn" text centres on the middle of the spawn block, or on 0.5,
        // 0.5 when no spawn is given.
        if (text == null || text.isBlank() || text.strip().equalsIgnoreCase("spawn")) {
            return spawn == null ? new double[]{0.5, 0.5}
                    : new double[]{spawn.getBlockX() + 0.5, spawn.getBlockZ() + 0.5};
        }
        // Spaces, commas and semicolons all separate, so "100, -200" and "100;-200" both give two
        // parts; any other count is refused.
        String[] parts = text.strip().split("[\\s,;]+");
        if (parts.length != 2) return null;
        try {
            double x = Double.parseDouble(parts[0]);
            double z = Double.parseDouble(parts[1]);
            // Double.parseDouble accepts NaN and Infinity without error, so they are refused here.
            if (!Double.isFinite(x) || !Double.isFinite(z)) return null;
            // Outside the world's coordinate limit.
            if (Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984) return null;
            return new double[]{x, z};
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    // ─── the configured border ─────────────────────────────────────────────────

    /** True while the world is shrunk to its event size. */
    boolean active(String world) {
        return running.containsKey(WorldRegistry.key(world));
    }

    /**
     * Put the border a world should wear on it. No-op while the border feature
     * is off or an event is running.
     */
    void apply(World world, WorldSettings worldSettings) {
        if (worldSettings.border <= 0) {
            // No configured border: a running shrink goes back to its original size.
            Running event = running.remove(WorldRegistry.key(world.getName()));
            if (event != null) world.getWorldBorder().setSize(event.originalSize());
            return;
        }
        // While an event runs, the event's own shrink is the truth; reassigning
        // the size here would snap the world back to the configured diameter.
        if (active(worldSettings.name)
                || !Features.on(plugin.owner().getConfig(), Features.BORDER)) return;
        double[] c = center(worldSettings.borderCenter, world.getSpawnLocation());
        if (c == null) return; // unparsable centre: leave the border as it is
        WorldBorder border = world.getWorldBorder();
        border.setCenter(c[0], c[1]);
        // Only a real difference changes the size.
        if (Math.abs(border.getSize() - worldSettings.border) > 0.01) border.setSize(worldSettings.border);
    }

    // ─── the event ─────────────────────────────────────────────────────────────

    /** Restore what ended, warn about and start what came due. */
    void tick() {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();

        // Running events are restored even when the feature has been switched off.
        long millis = System.currentTimeMillis();
        // Iterating a copy lets restore remove entries from running without disturbing the loop.
        for (var entry : List.copyOf(running.entrySet())) {
            if (millis >= entry.getValue().restoreAt()) restore(entry.getKey());
        }

        // With either switch off, all planning state is dropped, so switching back on re-plans
        // every world from scratch.
        if (!Features.on(plugin.owner().getConfig(), Features.BORDER_EVENTS)
                || !Features.on(plugin.owner().getConfig(), Features.BORDER)) {
            next.clear(); seen.clear(); warned.clear();
            return;
        }

        // Collects the keys of registered worlds; planning state for any other key is dropped at
        // the end of tick.
        java.util.Set<String> present = new java.util.HashSet<>();
        for (WorldSettings worldSettings : plugin.registry().all()) {
            String key = WorldRegistry.key(worldSettings.name);
            present.add(key);
            ResetSchedule schedule = ResetSchedule.parse(worldSettings.borderEvent);
            // No schedule or no border: nothing to plan for this world.
            if (schedule == null || schedule.kind() == ResetSchedule.Kind.OFF
                    || worldSettings.border <= 0) {
                next.remove(key); seen.remove(key); warned.remove(key);
                continue;
            }
            // A first sighting or an edited schedule recomputes the due time and resets the
            // warnings; an unchanged text keeps the planned moment.
            if (!schedule.text().equals(seen.get(key))) {
                seen.put(key, schedule.text());
                next.put(key, schedule.next(now));
                warned.remove(key);
            }
            java.time.ZonedDateTime due = next.get(key);
            if (due == null) continue;
            // Whole seconds until due, zero or negative once it has been reached.
            long seconds = java.time.Duration.between(now, due).getSeconds();
            int stage = warned.getOrDefault(key, 0);
            // The windows are (60, 300] and (0, 60] seconds. E.g. a tick 90 seconds before sends
            // the five-minute warning at stage 0, and a later tick at 40 seconds sends the
            // one-minute one. A world first planned 30 seconds before gets only the one-minute
            // warning.
            if (seconds <= 5 * 60 && seconds > 60 && stage < 1) { warn(worldSettings, 5); warned.put(key, 1); }
            else if (seconds <= 60 && seconds > 0 && stage < 2) { warn(worldSettings, 1); warned.put(key, 2); }
            if (!now.isBefore(due)) {
                // The moment passes whether or not the border could be touched.
                next.put(key, schedule.next(now.plusSeconds(1)));
                warned.remove(key);
                start(worldSettings);
            }
        }
        next.keySet().retainAll(present); seen.keySet().retainAll(present); warned.keySet().retainAll(present);
    }

    /**
     * All three settings are read from config on every call and clamped: percent 1..99 (default
     * 25), shrink minutes 1..240 (default 10), hold minutes 0..1440 (default 10).
     */
    private int percent() { return Math.clamp(plugin.owner().getConfig().getInt("border-events.shrink-to-percent", 25), 1, 99); }
    private int minutes() { return Math.clamp(plugin.owner().getConfig().getInt("border-events.minutes", 10), 1, 240); }
    private int hold() { return Math.clamp(plugin.owner().getConfig().getInt("border-events.hold-minutes", 10), 0, 1440); }

    /**
     * Only players already in the loaded world are told; the size shown is the rounded target,
     * e.g. border 1000 at 25 percent shows 250.
     */
    private void warn(WorldSettings worldSettings, int minutes) {
        World world = WorldManager.loaded(worldSettings.name);
        if (world == null) return;
        long to = Math.round(target(worldSettings.border, percent()));
        for (Player player : world.getPlayers()) {
            plugin.lang().send(player, "border-warning",
                    "world", worldSettings.name, "minutes", minutes, "size", to);
        }
    }

    /** Begin the shrink; an empty loaded world still starts. */
    boolean start(WorldSettings worldSettings) {
        // Returns false and changes nothing when the world is not loaded or has no border.
        World world = WorldManager.loaded(worldSettings.name);
        if (world == null || worldSettings.border <= 0) return false;
        String key = WorldRegistry.key(worldSettings.name);
        // The old entry is dropped first so that active is false and apply below really resets the
        // centre and size before the new shrink begins.
        running.remove(key);
        apply(world, worldSettings); // the world wears its own border first
        double to = target(worldSettings.border, percent());
        int minutes = minutes();
        // The border moves to the target over the given seconds, e.g. 10 minutes becomes 600.
        world.getWorldBorder().setSize(to, minutes * 60L);
        // restoreAt covers the shrink plus the hold; with 10 and 10 minutes it lies 1,200,000 ms
        // ahead, while shrinkEnds lies 600,000 ms ahead. originalSize records the configured
        // border, not the border's current size.
        running.put(key, new Running(System.currentTimeMillis() + (minutes + hold()) * 60_000L,
                System.currentTimeMillis() + minutes * 60_000L, worldSettings.border));
        for (Player player : world.getPlayers()) {
            // Players already present get the same location message an arriving player gets.
            onEntry(player);
            player.playSound(player.getLocation(), "minecraft:block.beacon.deactivate", 0.8f, 0.7f);
        }
        plugin.owner().getLogger().info("Border event in " + worldSettings.name
                + ": shrinking to " + Math.round(to) + " blocks over " + minutes + " minutes.");
        return true;
    }

    /** Tell an arriving player where the zone is and how long is left. */
    void onEntry(Player player) {
        World world = player.getWorld();
        WorldSettings worldSettings = plugin.settings(world);
        Running event = worldSettings == null ? null : running.get(WorldRegistry.key(worldSettings.name));
        if (event == null) return;
        org.bukkit.Location centre = world.getWorldBorder().getCenter();
        // Minutes are rounded up and never negative: 61 seconds left shows 2. Once the shrink has
        // ended it shows 0, while the restore count keeps going.
        long minutes = Math.max(0, Math.ceilDiv(
                event.shrinkEnds() - System.currentTimeMillis(), 60_000L));
        plugin.lang().send(player, "border-location", "x", centre.getBlockX(), "z", centre.getBlockZ(), "minutes", minutes,
                "restore", Math.max(0, Math.ceilDiv(event.restoreAt() - System.currentTimeMillis(), 60_000L)));
    }

    private void restore(String key) {
        WorldSettings worldSettings = plugin.registry().get(key);
        // A world no longer in the registry only loses its entry, since there is nothing to
        // restore.
        if (worldSettings == null) { running.remove(key); return; }
        World world = WorldManager.loaded(worldSettings.name);
        if (world == null) return; // retried next tick; the entry survives the unload
        Running event = running.remove(key);
        // The current configured border wins; the remembered original size is used only when the
        // border has since been set to zero or below.
        double size = worldSettings.border > 0 ? worldSettings.border : event.originalSize();
        world.getWorldBorder().setSize(size, 60); // grows back over one minute
        for (Player player : world.getPlayers()) {
            plugin.lang().send(player, "border-restored",
                    "world", worldSettings.name, "size", Math.round(size));
        }
    }

    /** Plugin shutdown: every running event's border is set back at once. */
    void close() {
        // Each entry is removed, and each world that is loaded gets its size back instantly rather
        // than over a minute.
        for (String key : List.copyOf(running.keySet())) {
            Running event = running.remove(key);
            WorldSettings worldSettings = plugin.registry().get(key);
            World world = worldSettings == null ? null : Bukkit.getWorld(worldSettings.name);
            if (world != null) world.getWorldBorder().setSize(worldSettings.border > 0 ? worldSettings.border : event.originalSize());
        }
    }
}
