/* Stand-in of the Paper server API for running the plugin without a server: a loaded plugin. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    Server getServer();
    Logger getLogger();
    File getDataFolder();
    /** A file bundled with the plugin, or null. */
    InputStream getResource(String filename);
    FileConfiguration getConfig();
    void onEnable();
    void onDisable();
    ChunkGenerator getDefaultWorldGenerator(String worldName, String id);
    BiomeProvider getDefaultBiomeProvider(String worldName, String id);
}
