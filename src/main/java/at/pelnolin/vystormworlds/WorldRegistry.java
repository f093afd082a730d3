/*
 * Holds the world settings parsed from one YAML file, keyed by lowercase name in file order, and
 * writes them back in the same shape. load parses into a separate map and swaps it into worlds
 * only when it accepts the file, so a refused reload keeps the previous settings; error and
 * problems record why. save refuses to write while either is set, so a registry loaded with
 * skipped entries never overwrites the file with fewer worlds. get, put, remove and family read or
 * change the in-memory map between loads.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** The exact contents of worlds.yml for transactional reloads and saves. */
final class WorldRegistry {

    /**
     * Written by render; files declaring a higher number are refused on load.
     */
    static final int FORMAT = 1;

    private final Path file;
    /**
     * Keys always go through key(), and the LinkedHashMap keeps file order for render and groups.
     */
    private final Map<String, WorldSettings> worlds = new LinkedHashMap<>();
    private String error;
    /**
     * Default for the no-argument load.
     */
    private final boolean strict;
    private final List<String> problems = new ArrayList<>();
    private final AtomicFilesInterface files;

    WorldRegistry(Path file, AtomicFilesInterface files) {
        this(file, files, false);
    }

    WorldRegistry(Path file, AtomicFilesInterface files, boolean strict) {
        this.file = file;
        this.files = files;
        this.strict = strict;
    }

    boolean load() {
        return load(strict);
    }

    /**
     * Returns false and sets error when the file is refused; in that case worlds keeps its
     * previous contents.
     */
    boolean load(boolean requireValidSettings) {
        Map<String, WorldSettings> candidate = new LinkedHashMap<>();
        problems.clear();
        error = null;
        if (Files.notExists(file)) {
            // A strict load refuses a missing file while worlds are known, rather than clearing
            // them; otherwise a missing file means no worlds.
            if (requireValidSettings && !worlds.isEmpty()) {
                error = "worlds.yml is missing";
                return false;
            }
            worlds.clear();
            return true;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException broken) {
            // Only the first line of a parser message is kept; a message-less exception is
            // reported by its class name.
            error = broken.getMessage() == null
                    ? broken.getClass().getSimpleName()
                    : broken.getMessage().lines().findFirst().orElse("");
            return false;
        }
        // A missing format counts as the current one, but a non-integer value is refused.
        if (yaml.contains("format") && !yaml.isInt("format")) {
            error = "format: expected an integer";
            return false;
        }
        int format = yaml.getInt("format", FORMAT);
        if (format > FORMAT) {
            error = "worlds.yml format " + format + " is newer than this plugin (" + FORMAT + ")";
            return false;
        }
        ConfigurationSection section = yaml.getConfigurationSection("worlds");
        // A non-strict load accepts a file without a worlds key as empty, but a worlds key that is
        // not a mapping is always refused.
        if (section == null && (requireValidSettings || yaml.contains("worlds"))) {
            error = "worlds: expected a mapping";
            return false;
        }
        if (section != null) {
            for (String name : section.getKeys(false)) {
                if (!WorldSettings.validName(name)) {
                    problems.add(name + ": invalid world name");
                    continue;
                }
                if (!section.isConfigurationSection(name)) {
                    problems.add(name + ": expected a mapping");
                    continue;
                }
                WorldSettings settings = WorldSettings.read(name, section.getConfigurationSection(name));
                for (String problem : settings.problems) {
                    problems.add(name + " " + problem);
                }
                // key() lowercases, so "Arena" and "arena" collide: the later entry replaces the
                // earlier and a problem is recorded.
                if (candidate.put(key(name), settings) != null) {
                    problems.add(name + ": duplicate world name");
                }
            }
        }
        // A non-strict load still accepts the entries that passed; the recorded problems then
        // block save.
        if (!problems.isEmpty() && requireValidSettings) {
            error = String.join(", ", problems);
            return false;
        }
        worlds.clear();
        worlds.putAll(candidate);
        return true;
    }

    boolean save() throws IOException {
        // Also refuses after a failed load, so stale in-memory settings are never written over a
        // file that could not be read.
        if (error != null || !problems.isEmpty()) {
            return false;
        }
        // The whole file is replaced with the rendered text through the injected writer.
        files.write(file, render().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    String render() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Vystorm Worlds: one entry per world. Edit in game with /worlds edit <world> or the world menu.",
                "Hand edits: stop the server or run /worlds reload afterwards."));
        yaml.set("format", FORMAT);
        ConfigurationSection section = yaml.createSection("worlds");
        for (WorldSettings w : worlds.values()) {
            // Sections are keyed by each world's stored name, keeping its case.
            w.write(section.createSection(w.name));
        }
        return yaml.saveToString();
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    WorldSettings get(String name) {
        // A null name yields null rather than failing in key().
        return name == null ? null : worlds.get(key(name));
    }

    boolean contains(String name) {
        return get(name) != null;
    }

    void put(WorldSettings settings) {
        worlds.put(key(settings.name), settings);
    }

    WorldSettings remove(String name) {
        return worlds.remove(key(name));
    }

    Collection<WorldSettings> all() {
        // A read-only view that reflects later puts and removes.
        return Collections.unmodifiableCollection(worlds.values());
    }

    String error() {
        return error;
    }

    List<String> problems() {
        return List.copyOf(problems);
    }

    List<String> groups(String defaultGroup) {
        List<String> groups = new ArrayList<>();
        // The default group always comes first even when no world uses it; the rest follow in file
        // order without duplicates.
        groups.add(defaultGroup);
        for (WorldSettings w : worlds.values()) {
            if (!groups.contains(w.group)) {
                groups.add(w.group);
            }
        }
        return groups;
    }

    /**
     * Finds the world a dimension belongs to: first any world naming it explicitly as its nether
     * or end, then an implicit parent by naming convention, else the world itself, or null when
     * unknown.
     */
    WorldSettings family(String name) {
        WorldSettings self = get(name);
        for (WorldSettings w : worlds.values()) {
            if (w.nether.equalsIgnoreCase(name) || w.end.equalsIgnoreCase(name)) {
                return w;
            }
        }
        if (self != null) {
            for (WorldSettings parent : worlds.values()) {
                // && binds tighter than ||: a NETHER world named lobby_nether belongs to lobby
                // when lobby has no explicit nether and its nether is not disabled, and likewise
                // an END world named lobby_the_end.
                if (self.kind == WorldKind.NETHER && !parent.netherDisabled
                        && parent.nether.isBlank()
                        && (parent.name + "_nether").equalsIgnoreCase(name)
                        || self.kind == WorldKind.END && !parent.endDisabled
                        && parent.end.isBlank()
                        && (parent.name + "_the_end").equalsIgnoreCase(name)) {
                    return parent;
                }
            }
        }
        return self;
    }
}
