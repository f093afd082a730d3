/*
 * Each call to tick walks every registered world and keeps its next reset time under
 * WorldRegistry.key. It sends in-world countdown warnings at the ten-minute and one-minute marks,
 * and starts a regeneration once the due time has passed. The maps next, seen and warned are
 * written only by tick; nextReset and onEntry just read them, so they report nothing until a tick
 * has run with the current schedule text. A reset hands off to the manager's regenerate with a
 * callback that alerts subscribed admins and then prunes that world's scheduled backups on an
 * async task. The static helpers inventory, preview and prune backup folders by name prefix and
 * timestamp pattern.
 */
package at.pelnolin.vystormworlds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/// Drives scheduled resets: warnings, regeneration, alerts, and backup retention.
final class WorldResets {

    private final FullMode plugin;
    /**
     * Next reset time per world key; it is recomputed only when the schedule text changes or a
     * reset fires.
     */
    private final Map<String, ZonedDateTime> next = new HashMap<>();
    /**
     * Schedule text last used to compute next, per world key; a mismatch with the current config
     * forces a recompute and clears the warning stage.
     */
    private final Map<String, String> seen = new HashMap<>();
    /**
     * Warning stage per world key: absent or 0 means none sent, 1 after the ten-minute warning, 2
     * after the one-minute warning, so each is sent at most once per due time.
     */
    private final Map<String, Integer> warned = new HashMap<>();

    WorldResets(FullMode plugin) {
        this.plugin = plugin;
    }

    /**
     * A reset fires on the first call made at or after the due time, so how late it starts depends
     * on how often this is called.
     */
    void tick() {
        // Turning the feature off drops all cached state, so re-enabling recomputes every schedule
        // from the current time instead of reusing old due times.
        if (!Features.on(plugin.owner().getConfig(), "reset.enabled")) {
            next.clear();
            seen.clear();
            warned.clear();
            return;
        }
        ZonedDateTime now = ZonedDateTime.now();
        Set<String> present = new HashSet<>();
        for (WorldSettings w : plugin.registry().all()) {
            String key = WorldRegistry.key(w.name);
            present.add(key);
            ResetSchedule schedule = ResetSchedule.parse(w.reset);
            // Unparseable, off and server-world schedules are never reset here; their state is
            // dropped so a later valid schedule starts fresh.
            if (schedule == null || schedule.kind() == ResetSchedule.Kind.OFF || w.serverWorld) {
                next.remove(key);
                seen.remove(key);
                warned.remove(key);
                continue;
            }
            // Comparing schedule text rather than due times keeps an unchanged schedule's cached
            // due time across ticks, while any edit recomputes from now and resets the warning
            // stage.
            if (!schedule.text().equals(seen.get(key))) {
                seen.put(key, schedule.text());
                next.put(key, schedule.next(now));
                warned.remove(key);
            }
            ZonedDateTime due = next.get(key);
            if (due == null) {
                continue;
            }
            // Example: 530 seconds left at stage 0 sends a 9-minute warning (ceilDiv 530/60 = 9)
            // and sets stage 1; at 45 seconds the 1-minute warning follows with stage 2. If the
            // first look is already under a minute, only the one-minute warning is sent.
            long seconds = Duration.between(now, due).getSeconds();
            int stage = warned.getOrDefault(key, 0);
            if (seconds <= 600 && seconds > 60 && stage < 1) {
                warn(w.name, (int) Math.ceilDiv(seconds, 60));
                warned.put(key, 1);
            } else if (seconds <= 60 && seconds > 0 && stage < 2) {
                warn(w.name, 1);
                warned.put(key, 2);
            }
            // A late tick still fires only one reset, because the following line moves due past
            // now.
            if (!now.isBefore(due)) {
                // Move past the trigger before resetting so one failure cannot retrigger forever.
                next.put(key, schedule.next(now.plusSeconds(1)));
                warned.remove(key);
                reset(w);
            }
        }
        // Worlds that were unloaded or deleted between ticks must not keep stale schedule state.
        next.keySet().retainAll(present);
        seen.keySet().retainAll(present);
        warned.keySet().retainAll(present);
    }

    /// The next scheduled reset for a world, or null when none is scheduled.
    ZonedDateTime nextReset(String name) {
        // Returns null unless the configured schedule text is the one tick last computed from, so
        // an edited schedule shows no time until the next tick; off and server worlds also give
        // null because tick removes their entries.
        WorldSettings w = plugin.registry().get(name);
        ResetSchedule schedule = w == null ? null : ResetSchedule.parse(w.reset);
        return schedule == null || !schedule.text().equals(seen.get(WorldRegistry.key(name)))
                || !Features.on(plugin.owner().getConfig(), "reset.enabled")
                ? null : next.get(WorldRegistry.key(name));
    }

    /// Warns a player entering a world whose reset is at most ten minutes away.
    void onEntry(Player player) {
        WorldSettings w = plugin.settings(player.getWorld());
        String name = w == null ? player.getWorld().getName() : w.name;
        ZonedDateTime due = nextReset(name);
        if (due == null) {
            return;
        }
        long seconds = Duration.between(ZonedDateTime.now(), due).getSeconds();
        // Unlike the tick warnings this is not staged: every entry within the last ten minutes
        // warns, and 61 seconds left shows 2 minutes.
        if (seconds > 0 && seconds <= 600) {
            plugin.lang().send(player, "reset-warning", "world", name,
                    "minutes", Math.ceilDiv(seconds, 60L));
        }
    }

    private void warn(String name, int minutes) {
        // An unloaded world gets no warning, but tick still records the stage, so it is not
        // retried.
        World world = WorldManager.loaded(name);
        if (world == null) {
            return;
        }
        for (Player player : world.getPlayers()) {
            plugin.lang().send(player, "reset-warning", "world", name, "minutes", minutes);
        }
    }

    /// How an admin chose to be notified about resets (off | all | failures).
    void alerts(Player player, String value) {
        NamespacedKey key = new NamespacedKey(plugin.owner(), "reset_alerts");
        // "all" is stored as the absence of the key, which subscribed treats as the default; any
        // other value, including unrecognised ones, is stored as given.
        if (value.equals("all")) {
            player.getPersistentDataContainer().remove(key);
        } else {
            player.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        }
    }

    private boolean subscribed(Player player, boolean success) {
        // With no stored setting every outcome is sent, "off" suppresses everything and "failures"
        // suppresses only success; the restart outcome is passed with success false, so "failures"
        // subscribers still get it.
        if (!player.hasPermission("vystormworlds.admin")) {
            return false;
        }
        String setting = player.getPersistentDataContainer().get(
                new NamespacedKey(plugin.owner(), "reset_alerts"), PersistentDataType.STRING);
        return !"off".equals(setting) && (!success || !"failures".equals(setting));
    }

    /// Regenerate the world, then apply retention when backups are kept.
    private void reset(WorldSettings w) {
        // A null seed is passed whenever resetSeed is anything but "random", leaving the seed
        // choice to regenerate.
        Long seed = "random".equals(w.resetSeed) ? ThreadLocalRandom.current().nextLong() : null;
        plugin.owner().getLogger().info("Scheduled reset of " + w.name + " starting.");
        // Read before regenerating, so the setting in force when the reset began decides whether
        // pruning happens.
        boolean retainBackup = plugin.owner().getConfig().getBoolean("delete.backup", true);
        plugin.manager().regenerate(w.name, seed, true, problem -> {
            // "regenerated-restart" counts as a completed reset: it is logged as finished and may
            // prune, but it is announced with its own message key. Any other non-null problem is
            // sent as a message key to subscribers and skips pruning.
            if (problem != null && !"regenerated-restart".equals(problem)) {
                plugin.owner().getLogger().warning("Scheduled reset of " + w.name + " failed: " + problem);
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (subscribed(player, false)) {
                        plugin.lang().send(player, problem, "world", w.name);
                    }
                }
                return;
            }
            plugin.owner().getLogger().info("Scheduled reset of " + w.name + " finished.");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!subscribed(player, problem == null)) {
                    continue;
                }
                // reset.notify-success only silences the plain success message; the restart
                // message always goes to subscribers.
                if (problem != null || plugin.owner().getConfig().getBoolean("reset.notify-success", true)) {
                    plugin.lang().send(player, problem == null ? "reset-done" : problem, "world", w.name);
                }
            }
            if (!retainBackup) {
                return;
            }
            // Clamped to 0..100, so a negative config value cannot reach prune; 0 deletes every
            // scheduled backup of this world.
            int keep = Math.clamp(plugin.owner().getConfig().getInt("reset.keep-backups", 3), 0, 100);
            Path backups = plugin.owner().getDataFolder().toPath().resolve("backups");
            // Walking and deleting folders runs on the async task; a failure is only logged.
            plugin.tasks().async(() -> {
                try {
                    prune(backups, w.name + "-scheduled-", keep);
                } catch (IOException failure) {
                    plugin.owner().getLogger().log(Level.WARNING,
                            "Scheduled backup cleanup failed for " + w.name, failure);
                }
            });
        });
    }

    /**
     * regenerated counts both -regenerated- and -scheduled- folders; bytes is the size of regular
     * files inside the counted folders only.
     */
    record Backups(int regenerated, int deleted, long bytes) {
        int count() {
            return regenerated + deleted;
        }

        /// Human-friendly size (KB/MB/GB) for the backups panel.
        String size() {
            if (bytes < 1024 * 1024) {
                // Rounds up to whole KB: 1500 bytes gives (1500+1023)/1024 = 2 KB, and 0 bytes
                // gives 0 KB.
                return Math.max(0, (bytes + 1023) / 1024) + " KB";
            }
            if (bytes < 1024L * 1024 * 1024) {
                // Locale.ROOT keeps the decimal separator a dot, e.g. 5,242,880 bytes gives 5.0
                // MB.
                return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
            }
            return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /// Inventory of a world's backups in the backups directory: regenerated and deleted folders plus
    /// their combined size.
    static Backups backups(Path backups, String world) {
        // A missing directory and a listing failure both yield an empty inventory rather than an
        // exception.
        if (!Files.isDirectory(backups)) {
            return new Backups(0, 0, 0);
        }
        int regenerated = 0;
        int deleted = 0;
        long bytes = 0;
        List<Path> mine = new ArrayList<>();
        try (Stream<Path> list = Files.list(backups)) {
            list.filter(Files::isDirectory).forEach(mine::add);
        } catch (IOException failure) {
            return new Backups(0, 0, 0);
        }
        for (Path folder : mine) {
            String name = folder.getFileName().toString();
            if (name.startsWith(world + "-regenerated-") || name.startsWith(world + "-scheduled-")) {
                regenerated++;
            } else if (name.startsWith(world + "-deleted-")) {
                deleted++;
            } else {
                continue;
            }
            // A file that vanishes before its size is read counts as zero.
            try (Stream<Path> files = Files.walk(folder)) {
                bytes += files.filter(Files::isRegularFile).mapToLong(file -> {
                    try {
                        return Files.size(file);
                    } catch (IOException gone) {
                        return 0;
                    }
                }).sum();
            } catch (IOException | UncheckedIOException ignored) {
                // A backup can be pruned while being measured; count what is still readable.
            }
        }
        return new Backups(regenerated, deleted, bytes);
    }

    record Retention(long bytes, List<Path> selected) {
    }

    /**
     * Returns the byte total of every regular file in the whole backups tree (all worlds, links
     * not followed) and this world's deleted folders beyond the newest keep. An invalid name or
     * negative keep throws IllegalArgumentException; a failed size read propagates as IOException.
     */
    static Retention deletionPreview(Path backups, String name, int keep) throws IOException {
        if (!WorldSettings.validName(name) || keep < 0) {
            throw new IllegalArgumentException("Invalid retention request");
        }
        if (Files.notExists(backups)) {
            return new Retention(0, List.of());
        }
        long bytes = 0;
        try (Stream<Path> files = Files.walk(backups)) {
            for (Iterator<Path> iterator = files.iterator(); iterator.hasNext(); ) {
                Path file = iterator.next();
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    bytes += Files.size(file);
                }
            }
        }
        try (Stream<Path> dirs = Files.list(backups)) {
            // Names must be exactly the prefix followed by digit groups 4-2-2_6-4; reverse order
            // puts the lexically greatest first, so skip(keep) leaves the older folders.
            Pattern pattern = Pattern.compile(Pattern.quote(name + "-deleted-")
                    + "[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{6}-[0-9]{4}");
            return new Retention(bytes, dirs
                    .filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> pattern.matcher(path.getFileName().toString()).matches())
                    .sorted(Comparator.reverseOrder())
                    .skip(keep)
                    .toList());
        }
    }

    /// Remove regenerated-world backups beyond the newest `keep`, deleting whole backup folders.
    static int pruneBackups(Path backups, String world, int keep) throws IOException {
        // Only -regenerated- folders; scheduled-reset backups use -scheduled- and are pruned from
        // reset.
        return prune(backups, world + "-regenerated-", keep);
    }

    /// Keep the newest `keep` folders matching suffixed dates and delete the older whole folders.
    static int prune(Path backups, String prefix, int keep) throws IOException {
        // keep must not be negative, since Math.min would then give a negative start and subList
        // would throw. Example: five matching folders with keep 3 delete the two lexically
        // smallest and return 2.
        if (!Files.isDirectory(backups)) {
            return 0;
        }
        List<Path> mine = new ArrayList<>();
        try (Stream<Path> list = Files.list(backups)) {
            list.filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString()
                            .matches(Pattern.quote(prefix) + "[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{6}-[0-9]{4}"))
                    .forEach(mine::add);
        }
        // Same date format sorts lexically; oldest last.
        mine.sort(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed());
        int removed = 0;
        for (Path old : mine.subList(Math.min(keep, mine.size()), mine.size())) {
            // An exception here propagates without a count, leaving earlier deletions done.
            WorldPaths.deleteTree(old);
            removed++;
        }
        return removed;
    }
}
