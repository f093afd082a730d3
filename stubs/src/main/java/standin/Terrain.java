/*
 * Stand-in of the Paper server API for running the plugin without a server: the server's own
 * plain ground. Normal worlds are rolling grass land around y 66 with a little sea where the
 * ground dips below sea level, nethers netherrack, ends an end stone island; flat worlds stack
 * their layers from the bottom of the world (no layers: void).
 */
package standin;

import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.block.Biome;

final class Terrain {
    enum Kind { NORMAL, NETHER, END, FLAT }

    static final int SEA_LEVEL = 63;
    /** The vanilla flat preset: bedrock, two dirt, grass. */
    static final List<Material> FLAT_LAYERS = List.of(Material.BEDROCK, Material.DIRT, Material.DIRT, Material.GRASS_BLOCK);

    final Kind kind;
    private final List<Material> layers;
    private final double a, b, c;

    Terrain(Kind kind, List<Material> layers, long seed) {
        this.kind = kind;
        this.layers = layers;
        Random random = new Random(seed);
        a = random.nextDouble() * 6.3;
        b = random.nextDouble() * 6.3;
        c = random.nextDouble() * 6.3;
    }

    static Terrain of(World.Environment environment, WorldType type, long seed) {
        return switch (environment) {
            case NETHER -> new Terrain(Kind.NETHER, List.of(), seed);
            case THE_END -> new Terrain(Kind.END, List.of(), seed);
            default -> type == WorldType.FLAT ? new Terrain(Kind.FLAT, FLAT_LAYERS, seed) : new Terrain(Kind.NORMAL, List.of(), seed);
        };
    }

    /** The top ground block's y, or Integer.MIN_VALUE where there is no ground (flat layers aside). */
    int height(int x, int z) {
        int wave = (int) Math.round(3 * Math.sin(x / 24.0 + a) + 3 * Math.sin(z / 20.0 + b) + 2 * Math.sin((x - z) / 13.0 + c));
        return switch (kind) {
            case NORMAL -> 66 + wave;
            case NETHER -> 60 + wave;
            case END -> (long) x * x + (long) z * z > 80 * 80 ? Integer.MIN_VALUE : 56 + wave;
            case FLAT -> Integer.MIN_VALUE;
        };
    }

    Biome biome(int x, int z) {
        return switch (kind) {
            case NORMAL -> height(x, z) < SEA_LEVEL ? Biome.OCEAN : Biome.PLAINS;
            case NETHER -> Biome.NETHER_WASTES;
            case END -> Biome.THE_END;
            case FLAT -> layers.isEmpty() ? Biome.THE_VOID : Biome.PLAINS;
        };
    }

    /** The body of the ground (and the sea), or all flat layers. */
    void noise(SChunk chunk) {
        int min = chunk.getMinHeight();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                if (kind == Kind.FLAT) {
                    for (int i = 0; i < layers.size(); i++) {
                        chunk.setBlock(lx, min + i, lz, layers.get(i));
                    }
                    continue;
                }
                int top = height((chunk.getX() << 4) + lx, (chunk.getZ() << 4) + lz);
                Material body = kind == Kind.NETHER ? Material.NETHERRACK : kind == Kind.END ? Material.END_STONE : Material.STONE;
                chunk.setRegion(lx, min, lz, lx + 1, top + 1, lz + 1, body);
                if (kind == Kind.NORMAL) {
                    chunk.setRegion(lx, top + 1, lz, lx + 1, SEA_LEVEL, lz + 1, Material.WATER);
                }
            }
        }
    }

    /** Normal worlds: the top solid block of each column turns to grass (sand under water), the three below to dirt. */
    void surface(SChunk chunk) {
        if (kind != Kind.NORMAL) {
            return;
        }
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int top = chunk.getMaxHeight() - 1;
                while (top >= chunk.getMinHeight() && !chunk.getType(lx, top, lz).isSolid()) {
                    top--;
                }
                if (top < chunk.getMinHeight()) {
                    continue;
                }
                boolean wet = chunk.getType(lx, top + 1, lz) == Material.WATER;
                chunk.setBlock(lx, top, lz, wet ? Material.SAND : Material.GRASS_BLOCK);
                for (int y = top - 3; y < top; y++) {
                    if (chunk.getType(lx, y, lz).isSolid()) {
                        chunk.setBlock(lx, y, lz, Material.DIRT);
                    }
                }
            }
        }
    }

    /** The bedrock floor of normal worlds and nethers. */
    void bedrock(SChunk chunk) {
        if (kind == Kind.NORMAL || kind == Kind.NETHER) {
            chunk.setRegion(0, chunk.getMinHeight(), 0, 16, chunk.getMinHeight() + 1, 16, Material.BEDROCK);
        }
    }
}
