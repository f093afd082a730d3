/* Stand-in of the Paper server API for running the plugin without a server: a configuration in YAML, parsed and written by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.StringReader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setSplitLines(false);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) {
            out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        // Only the header lines become comments in this stub. Loading drops every comment and
        // never sets the header, and saving writes none on keys. Paper's YamlConfiguration, by
        // default, reads comments back from the text and writes them again on save.
        String body = yaml().dump(toMap());
        if (body.equals("{}\n")) {
            body = "";
        }
        if (!out.isEmpty() && !body.isEmpty()) {
            out.append('\n');
        }
        return out.append(body).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(new StringReader(contents));
        } catch (YAMLException invalid) {
            throw new InvalidConfigurationException(invalid.getMessage(), invalid);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (loaded != null) {
            fill((Map<?, ?>) loaded);
        }
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Reads a file; a missing or broken file gives an empty configuration (and a log line). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.load(file);
            } catch (Exception failure) {
                Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, failure);
            }
        }
        return config;
    }
}
