/*
 * Persists per-player, per-group snapshots of a PlayerState as YAML and reads them back. save
 * turns the state into text with serialize and hands the bytes to the atomic writer. A state
 * holding only some parts first calls load, so the parts it lacks come from the stored file. load
 * parses the file, refuses newer formats and passes anything it cannot parse to unreadable, which
 * renames the file aside. save and load lock on the store, and save calls load inside its own
 * lock, so no other save or load runs between the merge read and the write.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file per (player, group) under {@code <uuid>/<group>.yml},
 * written through the atomic file writer.
 */
final class StateStore {

    /**
     * Written into every file; load refuses a file whose format is higher, and a file without the
     * key fails the check in deserialize.
     */
    static final int FORMAT = 1;

    private final Path dir;
    private final AtomicFilesInterface files;

    StateStore(Path dir, AtomicFilesInterface files) {
        this.dir = dir;
        this.files = files;
    }

    /**
     * Layout is dir/<uuid>/<group>.yml. The group name is used as given, so it is the caller's job
     * to pass a name that is a valid file name.
     */
    Path file(UUID player, String group) {
        return dir.resolve(player.toString()).resolve(group + ".yml");
    }

    /**
     * Stores the state. When it holds only some parts, the parts it lacks are
     * carried over from the stored file so they survive the rewrite.
     */
    synchronized void save(UUID player, PlayerState state) throws IOException {
        // A state holding every Part replaces the file outright; anything less must be merged
        // first, or the parts it lacks would be lost in the rewrite.
        if (state.parts().size() < PlayerState.Part.values().length) {
            // load is synchronized too; the lock is reentrant, so this nested call does not block.
            Loaded previous = load(player, state.group());
            // A refused file (newer format, or unreadable and not movable) is left alone and
            // nothing is written.
            if (previous.refused() != null) {
                throw new IOException(previous.refused());
            }
            // load has just renamed the damaged file, so there is nothing left to merge from;
            // writing now would leave a file with only this state's parts, so the save fails
            // instead.
            if (previous.setAside()) {
                throw new IOException("Cannot merge inactive fields of the damaged "
                        + state.group() + " snapshot");
            }
            // A null state with no flags means no file exists yet, and the partial state is
            // written as it is.
            if (previous.state() != null) {
                state = state.retainInactive(previous.state());
            }
        }
        files.write(file(player, state.group()),
                serialize(state).getBytes(StandardCharsets.UTF_8));
    }

    /** A load result: the state, a file set aside as unreadable, or a refusal. */
    record Loaded(PlayerState state, boolean setAside, String refused) {
    }

    /**
     * Load the stored state for the group. Unreadable or foreign files are
     * renamed to {@code <name>.broken-<millis>} beside the original instead of
     * being loaded or deleted.
     */
    synchronized Loaded load(UUID player, String group) {
        // The result has three cases: a state, setAside true when the file was renamed, or a
        // refusal text. All fields null/false means nothing is stored.
        Path path = file(player, group);
        if (!Files.isRegularFile(path)) {
            return new Loaded(null, false, null);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException broken) {
            // Both read errors and YAML syntax errors move the file aside, so the next save starts
            // fresh instead of failing again.
            return unreadable(path);
        }
        // A missing key reads as 0 and passes this check; deserialize then rejects it because it
        // requires the key.
        int format = yaml.getInt("format", 0);
        // Example: a file with format 2 and FORMAT 1 yields the refusal "format 2 is newer than
        // 1".
        if (format > FORMAT) {
            // a newer format: keep the file, refuse this run
            return new Loaded(null, false, "format " + format + " is newer than " + FORMAT);
        }
        try {
            return new Loaded(deserialize(yaml, group), false, null);
        } catch (RuntimeException broken) {
            return unreadable(path);
        }
    }

    /** Groups a player has stored state for. */
    List<String> groups(UUID player) {
        // Not synchronized; it only lists names and does not read file contents.
        Path folder = dir.resolve(player.toString());
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only names ending in .yml count, so renamed .yml.broken-<millis> files are skipped.
            // Example: "nether.yml" gives "nether" after the four-character suffix is cut.
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".yml"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .sorted().toList();
        } catch (IOException failure) {
            // A listing failure looks the same as having no groups.
            return List.of();
        }
    }

    /**
     * Turns a failed read into a set-aside result, or into a refusal that tells the operator to
     * act when the rename fails.
     */
    private static Loaded unreadable(Path path) {
        if (setAside(path)) {
            return new Loaded(null, true, null);
        }
        return new Loaded(null, false,
                path.getFileName() + " is unreadable and could not be set aside (fix or remove it)");
    }

    private static boolean setAside(Path path) {
        try {
            // The timestamp suffix keeps repeated failures of the same group from clashing with
            // earlier renamed copies.
            Files.move(path, path.resolveSibling(
                    path.getFileName() + ".broken-" + System.currentTimeMillis()));
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    /**
     * Each part's keys are written only when the state holds that part. The parts list names which
     * sections are present, so a partial file can be told apart from one with default values.
     */
    static String serialize(PlayerState s) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("format", FORMAT);
        yaml.set("group", s.group());
        yaml.set("saved-at", s.savedAt());
        List<String> parts = new ArrayList<>();
        for (PlayerState.Part part : s.parts()) {
            parts.add(part.id());
        }
        yaml.set("parts", parts);
        if (s.has(PlayerState.Part.INVENTORY)) {
            yaml.set("inventory", s.inventory());
            yaml.set("held-slot", s.heldSlot());
        }
        if (s.has(PlayerState.Part.ENDER_CHEST)) {
            yaml.set("ender-chest", s.enderChest());
        }
        if (s.has(PlayerState.Part.EXPERIENCE)) {
            yaml.set("experience.level", s.level());
            // Floats are widened to double before being stored; deserialize narrows them back with
            // a cast.
            yaml.set("experience.progress", (double) s.progress());
            yaml.set("experience.total", s.totalExperience());
        }
        if (s.has(PlayerState.Part.HEALTH)) {
            yaml.set("health", s.health());
        }
        if (s.has(PlayerState.Part.HUNGER)) {
            yaml.set("food.level", s.food());
            yaml.set("food.saturation", (double) s.saturation());
            yaml.set("food.exhaustion", (double) s.exhaustion());
        }
        if (s.has(PlayerState.Part.EFFECTS)) {
            // Each effect becomes an ordered map with fixed keys; deserialize reads these same
            // keys back.
            List<Map<String, Object>> effects = new ArrayList<>();
            for (PlayerState.Effect e : s.effects()) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("type", e.type());
                map.put("duration", e.duration());
                map.put("amplifier", e.amplifier());
                map.put("ambient", e.ambient());
                map.put("particles", e.particles());
                map.put("icon", e.icon());
                effects.add(map);
            }
            yaml.set("effects", effects);
        }
        return yaml.saveToString();
    }

    static PlayerState deserialize(YamlConfiguration yaml, String group) {
        // Rejects files with no format key and files whose stored group differs from the one asked
        // for. Either case ends in the set-aside path of load.
        if (!yaml.contains("format") || !group.equals(yaml.getString("group"))) {
            throw new IllegalArgumentException("not a state file of " + group);
        }
        Set<PlayerState.Part> parts = EnumSet.noneOf(PlayerState.Part.class);
        for (String raw : yaml.getStringList("parts")) {
            // Unknown part ids, for which parse returns null, are dropped rather than failing the
            // whole file.
            PlayerState.Part part = PlayerState.Part.parse(raw);
            if (part != null) {
                parts.add(part);
            }
        }
        // Inventory and ender chest are required only when listed as parts; other missing parts
        // fall back to the defaults below.
        if (parts.contains(PlayerState.Part.INVENTORY) && !yaml.isString("inventory")) {
            throw new IllegalArgumentException("inventory missing");
        }
        if (parts.contains(PlayerState.Part.ENDER_CHEST) && !yaml.isString("ender-chest")) {
            throw new IllegalArgumentException("ender chest missing");
        }
        List<PlayerState.Effect> effects = new ArrayList<>();
        // Effects are read whatever the parts list says. An entry with no duration or amplifier
        // fails the Number cast and throws, and missing booleans read as false.
        for (Map<?, ?> m : yaml.getMapList("effects")) {
            effects.add(new PlayerState.Effect(
                    String.valueOf(m.get("type")),
                    ((Number) m.get("duration")).intValue(),
                    ((Number) m.get("amplifier")).intValue(),
                    Boolean.TRUE.equals(m.get("ambient")),
                    Boolean.TRUE.equals(m.get("particles")),
                    Boolean.TRUE.equals(m.get("icon"))));
        }
        // The defaults (health 20, food 20, saturation 5, exhaustion 0) fill fields of parts the
        // file does not hold. retainInactive in save takes those parts from the stored file
        // instead.
        return new PlayerState(group, yaml.getLong("saved-at"), parts,
                yaml.getString("inventory", ""), yaml.getInt("held-slot"),
                yaml.getString("ender-chest", ""),
                yaml.getInt("experience.level"),
                (float) yaml.getDouble("experience.progress"),
                yaml.getInt("experience.total"),
                yaml.getDouble("health", 20),
                yaml.getInt("food.level", 20),
                (float) yaml.getDouble("food.saturation", 5),
                (float) yaml.getDouble("food.exhaustion", 0), effects);
    }
}
