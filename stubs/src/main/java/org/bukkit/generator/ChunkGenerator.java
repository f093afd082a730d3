/*
 * Stand-in of the Paper server API for running the plugin without a server: a plugin's terrain
 * generator. The server calls the four generate steps in order for each new chunk; a step the
 * generator does not override is filled by the server's plain ground when its shouldGenerate*
 * answer is true.
 */
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public abstract class ChunkGenerator {
    /** The blocks of one chunk while it generates; x and z are 0..15 within the chunk. */
    public interface ChunkData {
        int getMinHeight();
        void setBlock(int x, int y, int z, Material material);
        /** Fills the box from the min corner (inclusive) to the max corner (exclusive). */
        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);
    }

    public ChunkGenerator() {
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    /** A fixed spawn for a new world, or null to let the server choose. */
    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }

    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateBedrock() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }
}
