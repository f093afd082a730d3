/* Stand-in of the Paper server API for running the plugin without a server: a loaded world (implemented by standin.SWorld). */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

/**
 * Extends only WorldInfo and Keyed in this stub, while Bukkit's World also extends further
 * interfaces such as Metadatable, PersistentDataHolder and PluginMessageRecipient, so their
 * methods are absent here.
 */
public interface World extends WorldInfo, Keyed {
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    File getWorldFolder();
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    List<Player> getPlayers();
    List<Entity> getEntities();

    Chunk[] getLoadedChunks();
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    void removePluginChunkTickets(Plugin plugin);
    Map<Plugin, Collection<Chunk>> getPluginChunkTickets();

    Block getBlockAt(int x, int y, int z);
    Block getHighestBlockAt(int x, int z);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    Biome getBiome(int x, int y, int z);
    int getSeaLevel();

    WorldBorder getWorldBorder();
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    void setDifficulty(Difficulty difficulty);
    Difficulty getDifficulty();
    boolean getPVP();
    void setPVP(boolean pvp);
    void setSpawnFlags(boolean allowMonsters, boolean allowAnimals);
    boolean getAllowMonsters();
    boolean getAllowAnimals();
    boolean canGenerateStructures();
    <T> boolean setGameRule(GameRule<T> rule, T value);
    <T> T getGameRuleValue(GameRule<T> rule);

    boolean isAutoSave();
    void setAutoSave(boolean value);
    void save();
    /** Saves the world; with flush the data is on disk when this returns. */
    void save(boolean flush);
}
