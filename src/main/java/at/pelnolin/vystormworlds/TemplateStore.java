/*
 * Keeps up to eight world templates in one YAML file and a map in memory. The constructor loads
 * and checks the file once. put and remove build a changed copy of the map and pass it to persist,
 * which writes the whole file with the atomic writer before swapping the copy in. A failed write
 * therefore leaves the in-memory templates as they were.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class TemplateStore {

    private final Path file;
    private final AtomicFilesInterface files;
    private Map<String, WorldTemplate> templates = new LinkedHashMap<>();

    TemplateStore(Path file, AtomicFilesInterface files) throws Exception {
        this.files = files; this.file = file;
        // With no file, the store starts empty; the file is first created by the first put or
        // remove.
        if (!Files.exists(file)) return;
        YamlConfiguration yaml = new YamlConfiguration(); yaml.load(file.toFile());
        // A missing schema key reads as 0 and is rejected like any other value.
        if (yaml.getInt("schema") != 1) throw new IOException("Unsupported world-template schema");
        ConfigurationSection root = yaml.getConfigurationSection("templates");
        if (root == null) throw new IOException("Missing templates");
        for (String id : root.getKeys(false)) {
            ConfigurationSection row = root.getConfigurationSection(id); if (row == null) throw new IOException("Invalid template");
            // enabled defaults to true; missing strings stay null and seconds defaults to 0.
            WorldTemplate t = new WorldTemplate(id, row.getString("terrain"), row.getInt("seconds"), row.getString("inventory"), row.getBoolean("enabled", true));
            // Loading more than eight entries aborts the whole constructor, not only the extra
            // entries.
            if (templates.put(id, t) != null || templates.size() > 8) throw new IOException("Too many templates");
        }
    }
    WorldTemplate get(String id) { return templates.get(id); }
    List<WorldTemplate> all() { return List.copyOf(templates.values()); }
    void put(WorldTemplate template) throws IOException {
        // Replacing an existing id keeps its position in the insertion order and does not count
        // toward the limit.
        Map<String, WorldTemplate> next = new LinkedHashMap<>(templates); next.put(template.id(), template);
        // The limit is checked on the copy, so a rejected put changes neither the file nor the
        // map.
        if (next.size() > 8) throw new IllegalArgumentException("limit"); persist(next);
    }
    /**
     * Removing an id that is not present still rewrites the file.
     */
    void remove(String id) throws IOException { Map<String, WorldTemplate> next = new LinkedHashMap<>(templates); next.remove(id); persist(next); }
    private void persist(Map<String, WorldTemplate> next) throws IOException {
        // The section is created even when the map is empty, because the constructor rejects a
        // file without a templates section.
        YamlConfiguration yaml = new YamlConfiguration(); yaml.set("schema",1); yaml.createSection("templates");
        for (WorldTemplate t : next.values()) { String p="templates."+t.id()+"."; yaml.set(p+"terrain",t.terrain()); yaml.set(p+"seconds",t.seconds()); yaml.set(p+"inventory",t.inventory()); yaml.set(p+"enabled",t.enabled()); }
        Files.createDirectories(file.getParent());
        // templates is swapped only after the write returns, so the map and the file stay in step.
        files.write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8)); templates = next;
    }
}
