/*
 * Tracks unsaved per-world setting edits as an ordered key-to-value map and turns them into
 * changes and the /worlds set commands that would apply them. Every operation works on a copy of
 * the saved WorldSettings made by a YAML round trip, so the saved object is never altered. Pending
 * values are replayed onto the copy in map order.
 */
package at.pelnolin.vystormworlds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class PendingChanges {
    record Change(String key, String before, String after) {
        String command(String world) { return PendingChanges.command(world, key, after); }
    }

    record Problem(String error, String key, String value) {}

    private PendingChanges() {}

    /**
     * The copy is rebuilt from what write puts into the YAML, and serverWorld is assigned directly
     * after that.
     */
    static WorldSettings copy(WorldSettings w) {
        YamlConfiguration yaml = new YamlConfiguration();
        w.write(yaml);
        WorldSettings copy = WorldSettings.read(w.name, yaml);
        copy.serverWorld = w.serverWorld;
        return copy;
    }

    /** On saved state plus every already-pending change, add the new change. */
    static Problem check(WorldSettings w, Map<String, String> pending, String key, String value,
                         ConfigurationSection config, Predicate<String> worldExists) {
        // Unknown keys and blocked features are refused before any value is applied.
        if (!Properties.KEYS.contains(key)) return new Problem("unknown-property", key, value);
        if (Features.blocks(config, w, key, value)) return new Problem("feature-off", key, value);
        WorldSettings copy = copy(w);
        // Earlier pending values are replayed first, with their errors ignored, so the new value
        // is judged against the combined state.
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            Properties.set(copy, entry.getKey(), entry.getValue(), worldExists);
        }
        String error = Properties.set(copy, key, value, worldExists);
        return error == null ? null : new Problem(error, key, value);
    }

    /** An accepted value identical to the saved one clears the pending entry; otherwise it is pending. */
    static Map<String, String> put(WorldSettings w, Map<String, String> pending, String key,
                                   String value, Predicate<String> worldExists) {
        // Works on a new map and leaves the caller's map unchanged. Removing first moves a
        // re-edited key to the end of the order.
        Map<String, String> next = new LinkedHashMap<>(pending);
        next.remove(key);
        WorldSettings copy = copy(w);
        // Both sides are compared through Properties.get, so a value that reads back the same as
        // the saved one counts as unchanged.
        if (Properties.set(copy, key, value, worldExists) == null
                && Properties.get(copy, key).equals(Properties.get(w, key))) return next;
        // A value that set rejects is still stored here; check is what refuses bad input.
        next.put(key, value == null ? "" : value.strip());
        return next;
    }

    static List<Change> changes(WorldSettings w, Map<String, String> pending, Predicate<String> worldExists) {
        List<Change> out = new ArrayList<>();
        WorldSettings copy = copy(w);
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            // Values that fail to apply are skipped, and values that read back equal to the saved
            // ones yield no Change.
            if (Properties.set(copy, entry.getKey(), entry.getValue(), worldExists) != null) continue;
            String before = Properties.get(w, entry.getKey());
            String after = Properties.get(copy, entry.getKey());
            if (!before.equals(after)) out.add(new Change(entry.getKey(), before, after));
        }
        return out;
    }

    /** A reviewable command that applies exactly one value. */
    static String command(String world, String key, String value) {
        // Blank means none for most keys. display-name and description keep an empty value, and
        // stripTrailing drops the trailing space, e.g. "/worlds set arena description".
        String v = value == null || value.isBlank() ? "none" : value.strip();
        if (key.equals("display-name") || key.equals("description")) {
            v = value == null ? "" : value.strip();
        }
        return ("/worlds set " + world + " " + key + " " + v).stripTrailing();
    }

    static List<String> commands(String world, List<Change> changes) {
        return changes.stream().map(change -> change.command(world)).toList();
    }

    static String summary(List<Change> changes, Function<Change, String> line) {
        StringBuilder text = new StringBuilder();
        for (Change c : changes) {
            // The separator goes only between lines, so an empty list gives an empty string.
            if (!text.isEmpty()) text.append("; ");
            text.append(line.apply(c));
        }
        return text.toString();
    }

    static String show(String value) { return value == null || value.isEmpty() ? "-" : value; }
}
