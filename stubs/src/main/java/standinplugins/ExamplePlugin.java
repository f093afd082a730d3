/* Example plugin using the Worlds API (a stand-in for any third-party plugin): a generator preset, a plugin generator and a biome provider. */
package standinplugins;

import at.pelnolin.vystormworlds.VystormWorldsApi;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the generator preset {@code example:terraces} through {@link VystormWorldsApi} (on the first
 * tick, once Worlds is up) and serves the same terraces as a plugin generator ({@code generator:
 * WorldsExample}) and biome bands as a biome provider ({@code biomes:WorldsExample}).
 * {@code example-api [world]} prints what the API's read side returns.
 */
public final class ExamplePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getScheduler().runTask(this, () -> {
            VystormWorldsApi.registerGenerator(this, "example:terraces", "Example terraces", world -> new Terraces(), null);
            getLogger().info("Registered generator preset example:terraces");
        });
        getCommand("example-api").setExecutor((sender, command, label, args) -> {
            sender.sendMessage("generators: " + VystormWorldsApi.generators().stream()
                    .map(p -> p.id() + " (" + p.label() + ", " + p.owner().getName() + ")").toList());
            sender.sendMessage("worlds: " + VystormWorldsApi.worlds());
            if (args.length > 0) {
                World world = getServer().getWorld(args[0]);
                sender.sendMessage(world == null ? "world " + args[0] + " is not loaded"
                        : "world " + world.getName() + ": managed=" + VystormWorldsApi.managed(world)
                        + ", group=" + VystormWorldsApi.group(world).orElse("-"));
            }
            return true;
        });
    }

    @Override
    public void onDisable() {
        VystormWorldsApi.unregisterGenerator(this, "example:terraces");
    }

    @Override
    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return new Terraces();
    }

    @Override
    public BiomeProvider getDefaultBiomeProvider(String worldName, String id) {
        return new Bands();
    }

    /** Biomes in bands 64 blocks wide along x: plains from x 0 to 63, then desert, then forest, in turn. */
    static final class Bands extends BiomeProvider {
        private static final Biome[] BANDS = {Biome.PLAINS, Biome.DESERT, Biome.FOREST};

        @Override
        public Biome getBiome(WorldInfo info, int x, int y, int z) {
            return BANDS[Math.floorMod(Math.floorDiv(x, 64), BANDS.length)];
        }
    }

    /**
     * Terraces of stone under a grass top, one step of four blocks per chunk column (y 72 to 84), with
     * bedrock at the bottom; the spawn is on top at 0,0.
     */
    static final class Terraces extends ChunkGenerator {
        static int top(int chunkX) {
            return 72 + 4 * Math.floorMod(chunkX, 4);
        }

        @Override
        public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) {
            int top = top(chunkX);
            data.setRegion(0, data.getMinHeight(), 0, 16, data.getMinHeight() + 1, 16, Material.BEDROCK);
            data.setRegion(0, data.getMinHeight() + 1, 0, 16, top, 16, Material.STONE);
            data.setRegion(0, top, 0, 16, top + 1, 16, Material.GRASS_BLOCK);
        }

        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            return new Location(world, 0.5, top(0) + 1, 0.5);
        }
    }
}
