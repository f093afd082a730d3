/*
 * Keeps, per player UUID, a last known name and the set of lower-cased world names entered, loaded
 * once from explored.yml at construction. record changes the map and bumps a version. takeChanges
 * serialises everything into a snapshot tagged with that version, and write stores it, skipping
 * snapshots older than one already written, so snapshots may be written in any order. After a
 * failed write the caller calls failed, so the next takeChanges serialises again. If loading
 * fails, the file is moved aside and problem stays set, which stops both recording and snapshots.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Which different worlds each player has entered — the data behind the ranking
 * {@code worlds:explored}, stored in explored.yml.
 */
final class ExploredWorlds {

    static final int FORMAT = 1;

    /** One row of the ranking: the player's last known name and the worlds entered. */
    static final class Explorer {
        String name;
        /**
         * TreeSet keeps each player's worlds sorted and free of duplicates, which is also the
         * order they are saved in.
         */
        final Set<String> worlds = new TreeSet<>();

        Explorer(String name) {
            this.name = name;
        }

        int count() {
            return worlds.size();
        }
    }

    private final Path file;
    private final AtomicFilesInterface files;
    /**
     * Insertion order keeps the file's row order, with new players appended; top relies on it for
     * ties.
     */
    private final Map<UUID, Explorer> players = new java.util.LinkedHashMap<>();
    /**
     * Non-null when explored.yml could not be read. Recording and writing stop
     * until /worlds reload, so the moved-aside data is not overwritten.
     */
    private String problem;
    /**
     * version counts changes to the map, written is the highest version already stored, and dirty
     * says a snapshot is still owed.
     */
    private long version;
    private long written;
    private boolean dirty;

    ExploredWorlds(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        load();
    }

    private void load() {
        // A missing file is an empty ranking, not a problem.
        if (file == null || !Files.exists(file)) return;
        YamlConfiguration yaml = new YamlConfiguration();
        // An unreadable file is moved aside and counting stops.
        try {
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (java.io.IOException | InvalidConfigurationException broken) {
            Path aside = files.moveAside(file);
            // Only the first line of the error message goes into the reason, or the exception's
            // simple class name when there is no message.
            String reason = broken.getMessage() == null ? broken.getClass().getSimpleName()
                    : broken.getMessage().lines().findFirst().orElse("");
            problem = "explored.yml could not be read and was kept as "
                    + (aside == null ? file.getFileName() : aside.getFileName())
                    + ": " + reason + "; worlds are not counted until it is fixed and /worlds reload is run";
            return;
        }
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection row = section.getConfigurationSection(key);
            if (row == null) continue;
            UUID id;
            try {
                // Rows whose key is not a UUID, or that are not sections, are skipped without a
                // problem being set.
                id = UUID.fromString(key);
            } catch (IllegalArgumentException notAPlayer) {
                continue;
            }
            // A row without a name shows as "?".
            Explorer explorer = new Explorer(row.getString("name", "?"));
            // Re-validate hand-edited world names.
            for (String world : row.getStringList("worlds")) {
                if (WorldSettings.validName(world)) explorer.worlds.add(world.toLowerCase(Locale.ROOT));
            }
            players.put(id, explorer);
        }
    }

    /** The reason counting is stopped, or null when it is not. */
    String problem() {
        return problem;
    }

    /** Record the pair; true when the world was new for the player. */
    boolean record(UUID player, String name, String world) {
        if (player == null || world == null || problem != null) return false;
        Explorer explorer = players.computeIfAbsent(player, id -> new Explorer(name));
        // A null name never replaces the stored one; a new player's first name is stored as given.
        boolean renamed = name != null && !name.equals(explorer.name);
        if (renamed) explorer.name = name;
        // World names are lower-cased, so "Survival" and "survival" count once.
        boolean added = explorer.worlds.add(world.toLowerCase(Locale.ROOT));
        // A rename also changes the file, so it marks it dirty too.
        if (added || renamed) {
            dirty = true;
            version++;
        }
        return added;
    }

    /** The first {@code n} rows, most worlds first; ties keep their stored order. */
    List<Map.Entry<UUID, Explorer>> top(int n) {
        List<Map.Entry<UUID, Explorer>> rows = new java.util.ArrayList<>(players.entrySet());
        // List.sort is stable, so equal counts stay in the map's order.
        rows.sort(java.util.Comparator.<Map.Entry<UUID, Explorer>>comparingInt(e -> e.getValue().count()).reversed());
        // When n is below the row count a subList view of the sorted copy is returned.
        return rows.size() > n ? rows.subList(0, n) : rows;
    }

    int count(UUID player) {
        Explorer explorer = players.get(player);
        return explorer == null ? 0 : explorer.count();
    }

    /** The bytes and the version they were taken at — see {@link #takeChanges}. */
    record Snapshot(long version, byte[] bytes) {}

    /**
     * The whole file as bytes when something changed, with the version that was
     * actually serialized; null when there is nothing to write.
     */
    Snapshot takeChanges() {
        if (!dirty || problem != null) return null;
        // dirty is cleared before serialising; if writing this snapshot fails, failed sets it
        // again.
        dirty = false;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Vystorm Worlds: different worlds each player has entered, for the ranking worlds:explored.",
                "Written by the plugin; stop the server before editing."));
        yaml.set("format", FORMAT);
        yaml.createSection("players");
        for (Map.Entry<UUID, Explorer> e : players.entrySet()) {
            String base = "players." + e.getKey();
            yaml.set(base + ".name", e.getValue().name);
            yaml.set(base + ".worlds", List.copyOf(e.getValue().worlds));
        }
        // The version is read at snapshot time, so later record calls give a higher version to the
        // next snapshot.
        return new Snapshot(version, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Write a snapshot unless a newer one has already been written — an older
     * one must not overwrite it.
     */
    synchronized void write(Snapshot snapshot) throws java.io.IOException {
        // E.g. with snapshots of versions 5 and 7 arriving out of order, once 7 is written, 5 is
        // skipped; an equal version is written again.
        if (snapshot == null || snapshot.version() < written) return;
        Files.createDirectories(file.getParent());
        files.write(file, snapshot.bytes());
        written = snapshot.version();
    }

    /** A write that failed must leave the file dirty, so it is tried again. */
    void failed() {
        dirty = true;
    }
}
