/* Stand-in of the Paper server API for running the plugin without a server: the options of a world to create or load. */
package org.bukkit;

import java.util.Locale;
import java.util.Random;

import io.papermc.paper.math.Position;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private final NamespacedKey key;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    /** Used only when the world is new; an existing world keeps its stored seed. */
    private long seed = new Random().nextLong();
    private boolean structures = true;
    private ChunkGenerator generator;
    private BiomeProvider biomeProvider;
    private Position forcedSpawn;
    private float forcedYaw, forcedPitch;

    /** A world in the minecraft namespace: key minecraft:name in lower case. */
    public WorldCreator(String name) {
        this(name, NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    public WorldCreator(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    /** A world for a dimension key; outside minecraft its name is main level + "_" + namespace + "_" + key. */
    public static WorldCreator ofKey(NamespacedKey key) {
        if (key.getNamespace().equals(NamespacedKey.MINECRAFT)) {
            return new WorldCreator(key.getKey(), key);
        }
        String level = Bukkit.getWorlds().isEmpty() ? "world" : Bukkit.getWorlds().getFirst().getName();
        return new WorldCreator(level + "_" + key.getNamespace() + "_" + key.getKey().replace('/', '_'), key);
    }

    public String name() { return name; }
    public NamespacedKey key() { return key; }

    public WorldCreator environment(World.Environment env) { environment = env; return this; }
    public World.Environment environment() { return environment; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
    public WorldType type() { return type; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public long seed() { return seed; }
    public WorldCreator generateStructures(boolean generate) { structures = generate; return this; }
    public boolean generateStructures() { return structures; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator biomeProvider(BiomeProvider provider) { biomeProvider = provider; return this; }
    public BiomeProvider biomeProvider() { return biomeProvider; }

    /** The spawn a new world starts with, instead of the server's own choice. */
    public WorldCreator forcedSpawnPosition(Position position, float yaw, float pitch) {
        forcedSpawn = position;
        forcedYaw = yaw;
        forcedPitch = pitch;
        return this;
    }

    public Position forcedSpawnPosition() { return forcedSpawn; }
    public float forcedSpawnYaw() { return forcedYaw; }
    public float forcedSpawnPitch() { return forcedPitch; }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
