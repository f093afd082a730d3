/*
 * Terrain of the worlds that visit templates create through the core world manager. The terrain
 * id comes from WorldTemplate: "flat" is solid ground whose top block is at y 63 everywhere, and
 * "island" is a round island around the origin with that same top at the spawn, in water that
 * stays well inside the template world's border of 128. The fixed visit spawn (0.5, 64, 0.5)
 * therefore always stands on the top block.
 */
package at.pelnolin.vystormworlds;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/** Generates the flat or island ground of a template world; vanilla adds nothing. */
final class TemplateGenerator extends ChunkGenerator {

    /** The top block of the ground at the spawn; the visitor stands one block above it. */
    static final int TOP = 63;
    /** Island radius in blocks around the origin; the water beyond it stays inside the border. */
    static final int RADIUS = 24;
    /** Water surface around the island, one block below its rim. */
    static final int WATER = 61;

    private final boolean island;

    /** Any terrain other than "island" is generated flat. */
    TemplateGenerator(String terrain) {
        this.island = "island".equals(terrain);
    }

    @Override
    public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) {
        int bottom = data.getMinHeight();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                data.setBlock(x, bottom, z, Material.BEDROCK);
                int top = top(chunkX * 16 + x, chunkZ * 16 + z);
                if (top < 0) {
                    // Open water: a sand floor with water up to the surface.
                    data.setRegion(x, bottom + 1, z, x + 1, WATER - 4, z + 1, Material.STONE);
                    data.setRegion(x, WATER - 4, z, x + 1, WATER - 3, z + 1, Material.SAND);
                    data.setRegion(x, WATER - 3, z, x + 1, WATER + 1, z + 1, Material.WATER);
                    continue;
                }
                data.setRegion(x, bottom + 1, z, x + 1, top - 3, z + 1, Material.STONE);
                data.setRegion(x, top - 3, z, x + 1, top, z + 1, Material.DIRT);
                data.setBlock(x, top, z, Material.GRASS_BLOCK);
            }
        }
    }

    /**
     * The top block height of the column at x, z, or -1 for open water. The island's top sinks by
     * one block towards its rim, so the centre (and the spawn) is at TOP.
     */
    int top(int x, int z) {
        if (!island) {
            return TOP;
        }
        double distance = Math.sqrt((double) x * x + (double) z * z);
        if (distance > RADIUS) {
            return -1;
        }
        return distance > RADIUS * 2 / 3.0 ? TOP - 1 : TOP;
    }
}
