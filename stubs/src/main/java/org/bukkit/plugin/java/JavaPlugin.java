/* Stand-in of the Paper server API for running the plugin without a server: base class of plugin main classes. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private String resources;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /**
     * Empty here; Bukkit's constructor throws IllegalStateException unless a plugin class loader
     * loaded the class, and that loader initialises the plugin.
     */
    public JavaPlugin() {
    }

    /**
     * Stand-in loader hook, called once by the plugin manager: resources are read from the
     * class path below resourcePrefix ("" or "standin-plugins/Dir/").
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, String resourcePrefix) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resourcePrefix;
        this.logger = Logger.getLogger(description.getName());
    }

    /** Stand-in loader hook: enables or disables the plugin, calling onEnable/onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }

    @Override
    public InputStream getResource(String filename) {
        // Reads through the class loader of JavaPlugin itself, below the prefix, where Bukkit
        // reads the plugin's own jar through that plugin's class loader.
        return JavaPlugin.class.getClassLoader().getResourceAsStream(resources + filename);
    }

    /** Copies a bundled file into the data folder; throws if the plugin has no such file. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            // An existing file is kept without a word, where Bukkit logs a warning that it already
            // exists.
            if (replace || !target.exists()) {
                Files.createDirectories(target.toPath().getParent());
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            logger.severe("Could not save " + target.getName() + ": " + failure);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                config.setDefaults(defaults);
            }
        } catch (Exception failure) {
            logger.severe("Could not read the bundled config.yml: " + failure);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** The plugin.yml command of this plugin with that name, or null. */
    public PluginCommand getCommand(String name) {
        Command command = server.getCommandMap().getCommand(name);
        return command instanceof PluginCommand own && own.getPlugin() == this ? own : null;
    }

    public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    @Override
    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return null;
    }

    @Override
    public BiomeProvider getDefaultBiomeProvider(String worldName, String id) {
        return null;
    }

    @Override
    public String toString() {
        return description.getName() + " v" + description.getVersion();
    }
}
