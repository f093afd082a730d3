/* Stand-in of the Paper server API for running the plugin without a server: a plugin's biome source (a world given one takes its biomes from it). */
package org.bukkit.generator;

import org.bukkit.block.Biome;

public abstract class BiomeProvider {
    /** The biome at that block of the world. */
    public abstract Biome getBiome(WorldInfo worldInfo, int x, int y, int z);
}
