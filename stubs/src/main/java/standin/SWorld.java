/*
 * Stand-in of the Paper server API for running the plugin without a server: a loaded world. It
 * keeps its blocks per chunk (generated on first access by the world's ChunkGenerator or the
 * server's plain ground), its state (spawn, time, weather, rules, border...) in level.dat and its
 * identity in uid.dat, and writes changed chunks under region/ when saved.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;

import io.papermc.paper.math.Position;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

final class SWorld implements World {
    private final StandinServer server;
    private final String name;
    private final NamespacedKey key;
    private final Path folder;
    private final Environment environment;
    private final ChunkGenerator generator;
    private final BiomeProvider biomes;
    private final int minY, maxY;
    private final Terrain terrain;
    private final long seed;
    private final UUID uid;
    private final boolean structures;
    private int spawnX, spawnY, spawnZ;
    private float spawnYaw, spawnPitch;
    private long time;
    private boolean storm, thundering, pvp = true, monsters = true, animals = true, autoSave = true;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final Map<String, Object> rules = new LinkedHashMap<>();
    private final Border border = new Border();
    private final Map<Long, SChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Plugin, Set<Long>> tickets = new LinkedHashMap<>();
    /** The creatures in the world (put here by the host's spawns; not saved). */
    final List<Entity> creatures = new ArrayList<>();

    /** Loads the world in folder, or creates it there (seed, spawn and so on from the creator). */
    SWorld(StandinServer server, WorldCreator creator, Path folder, ChunkGenerator generator, LongFunction<Terrain> terrain,
           int minY, int maxY) throws IOException {
        this.server = server;
        this.name = creator.name();
        this.key = creator.key();
        this.folder = folder;
        this.environment = creator.environment();
        this.generator = generator;
        this.biomes = creator.biomeProvider();
        this.minY = minY;
        this.maxY = maxY;
        Path dat = folder.resolve("level.dat");
        boolean fresh = !Files.isRegularFile(dat);
        YamlConfiguration level = new YamlConfiguration();
        if (!fresh) {
            try {
                level.load(dat.toFile());
            } catch (InvalidConfigurationException broken) {
                throw new IOException("Broken level.dat in " + folder + ": " + broken.getMessage());
            }
        }
        seed = fresh ? creator.seed() : level.getLong("seed");
        structures = fresh ? creator.generateStructures() : level.getBoolean("structures", true);
        this.terrain = terrain.apply(seed);
        Path uidFile = folder.resolve("uid.dat");
        uid = Files.isRegularFile(uidFile) ? UUID.fromString(Files.readString(uidFile).strip()) : UUID.randomUUID();
        Files.createDirectories(folder.resolve("region"));
        if (fresh) {
            Position forced = creator.forcedSpawnPosition();
            Location fixed = forced == null && generator != null ? generator.getFixedSpawnLocation(this, new Random(seed)) : null;
            if (forced != null) {
                setSpawnLocation(new Location(this, forced.blockX(), forced.blockY(), forced.blockZ(), creator.forcedSpawnYaw(), creator.forcedSpawnPitch()));
            } else if (fixed != null) {
                setSpawnLocation(fixed);
            } else {
                setSpawnLocation(drySpawn());
            }
        } else {
            readState(level);
        }
        saveLevel();
    }

    /**
     * The server's own spawn: on top of 0,0, or where that column ends in water or lava, on the first
     * dry column found ring by ring outward from it (up to 128 blocks away; 0,0 when there is none).
     */
    private Location drySpawn() {
        int top = getHighestBlockYAt(0, 0);
        if (top >= minY && !type(0, top, 0).isSolid()) {
            for (int r = 1; r <= 128; r++) {
                for (int i = -r; i < r; i++) {
                    for (int[] c : new int[][] {{i, -r}, {r, i}, {-i, r}, {-r, -i}}) {
                        int y = getHighestBlockYAt(c[0], c[1]);
                        if (y >= minY && type(c[0], y, c[1]).isSolid()) {
                            return new Location(this, c[0], y + 1, c[1]);
                        }
                    }
                }
            }
        }
        return new Location(this, 0, top + 1, 0);
    }

    private void readState(YamlConfiguration level) {
        spawnX = level.getInt("spawn.x");
        spawnY = level.getInt("spawn.y");
        spawnZ = level.getInt("spawn.z");
        spawnYaw = (float) level.getDouble("spawn.yaw");
        spawnPitch = (float) level.getDouble("spawn.pitch");
        time = level.getLong("time");
        storm = level.getBoolean("storm");
        thundering = level.getBoolean("thundering");
        difficulty = Difficulty.valueOf(level.getString("difficulty", "NORMAL"));
        pvp = level.getBoolean("pvp", true);
        monsters = level.getBoolean("monsters", true);
        animals = level.getBoolean("animals", true);
        autoSave = level.getBoolean("autosave", true);
        ConfigurationSection saved = level.getConfigurationSection("rules");
        if (saved != null) {
            rules.putAll(saved.getValues(false));
        }
        border.size = level.getDouble("border.size", border.size);
        border.target = level.getDouble("border.target", border.size);
        border.ticks = level.getLong("border.ticks");
        border.x = level.getDouble("border.x");
        border.z = level.getDouble("border.z");
    }

    private void saveLevel() throws IOException {
        YamlConfiguration level = new YamlConfiguration();
        level.set("seed", seed);
        level.set("environment", environment.name());
        level.set("structures", structures);
        level.set("spawn.x", spawnX);
        level.set("spawn.y", spawnY);
        level.set("spawn.z", spawnZ);
        level.set("spawn.yaw", (double) spawnYaw);
        level.set("spawn.pitch", (double) spawnPitch);
        level.set("time", time);
        level.set("storm", storm);
        level.set("thundering", thundering);
        level.set("difficulty", difficulty.name());
        level.set("pvp", pvp);
        level.set("monsters", monsters);
        level.set("animals", animals);
        level.set("autosave", autoSave);
        rules.forEach((rule, value) -> level.set("rules." + rule, value));
        level.set("border.size", border.size);
        level.set("border.target", border.target);
        level.set("border.ticks", border.ticks);
        level.set("border.x", border.x);
        level.set("border.z", border.z);
        level.save(folder.resolve("level.dat").toFile());
        Files.writeString(folder.resolve("uid.dat"), uid.toString(), StandardCharsets.UTF_8);
    }

    /** One server tick: the day advances (unless its rule is off) and a border change moves on. */
    void tick() {
        if (getGameRuleValue(GameRule.ADVANCE_TIME)) {
            time++;
        }
        border.tick();
    }

    // ------------------------------------------------------------------ chunks and blocks

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private Path regionFile(int x, int z) {
        return folder.resolve("region").resolve("c." + x + "." + z + ".chunk");
    }

    /** The chunk, loaded from region/ or generated on first access. */
    SChunk chunk(int x, int z) {
        SChunk chunk = chunks.get(chunkKey(x, z));
        if (chunk != null) {
            return chunk;
        }
        synchronized (this) {
            chunk = chunks.get(chunkKey(x, z));
            if (chunk == null) {
                chunk = new SChunk(this, x, z);
                Path file = regionFile(x, z);
                try {
                    if (Files.isRegularFile(file)) {
                        chunk.load(file);
                    } else {
                        generate(chunk);
                    }
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
                chunks.put(chunkKey(x, z), chunk);
            }
            return chunk;
        }
    }

    /**
     * Runs the generator's four steps in order; a step it does not override is filled with
     * the plain ground when its shouldGenerate* answer is true. Without a generator the plain
     * ground is the whole chunk.
     */
    private void generate(SChunk chunk) {
        int x = chunk.getX(), z = chunk.getZ();
        if (generator == null) {
            terrain.noise(chunk);
            terrain.surface(chunk);
            terrain.bedrock(chunk);
            return;
        }
        Random random = new Random(seed ^ (x * 341873128712L + z * 132897987541L));
        if (!overrides("generateNoise") && generator.shouldGenerateNoise()) {
            terrain.noise(chunk);
        }
        generator.generateNoise(this, random, x, z, chunk);
        if (!overrides("generateSurface") && generator.shouldGenerateSurface()) {
            terrain.surface(chunk);
        }
        generator.generateSurface(this, random, x, z, chunk);
        if (!overrides("generateBedrock") && generator.shouldGenerateBedrock()) {
            terrain.bedrock(chunk);
        }
        generator.generateBedrock(this, random, x, z, chunk);
        generator.generateCaves(this, random, x, z, chunk);
    }

    private boolean overrides(String step) {
        try {
            return generator.getClass().getMethod(step, WorldInfo.class, Random.class, int.class, int.class,
                    ChunkGenerator.ChunkData.class).getDeclaringClass() != ChunkGenerator.class;
        } catch (NoSuchMethodException impossible) {
            return false;
        }
    }

    Material type(int x, int y, int z) {
        return chunk(x >> 4, z >> 4).getType(x & 15, y, z & 15);
    }

    void setType(int x, int y, int z, Material type) {
        chunk(x >> 4, z >> 4).setBlock(x & 15, y, z & 15, type);
    }

    record SBlock(SWorld world, int x, int y, int z) implements Block {
        @Override public Material getType() { return world.type(x, y, z); }
        @Override public void setType(Material type) { world.setType(x, y, z, type); }
        /**
         * applyPhysics is ignored, so no neighbour updates run, unlike Paper, which applies
         * physics when it is true.
         */
        @Override public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }
        @Override public Block getRelative(int dx, int dy, int dz) { return new SBlock(world, x + dx, y + dy, z + dz); }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new SBlock(this, x, y, z); }
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    @Override public int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }

    /** The y of the highest block the height map counts; one below the world when the column is empty. */
    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        SChunk chunk = chunk(x >> 4, z >> 4);
        for (int y = maxY - 1; y >= minY; y--) {
            Material m = chunk.getType(x & 15, y, z & 15);
            boolean counts = switch (map) {
                case WORLD_SURFACE -> !m.isAir();
                case OCEAN_FLOOR -> m.isSolid();
                default -> m.isSolid() || m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
            };
            if (counts) {
                return y;
            }
        }
        return minY - 1;
    }

    /** From the biome provider the world was given, else the plain ground's. */
    @Override public Biome getBiome(int x, int y, int z) { return biomes != null ? biomes.getBiome(this, x, y, z) : terrain.biome(x, z); }
    /**
     * The sea level is the same fixed value for every world and environment, unlike Paper, where
     * it comes from the world's generator settings.
     */
    @Override public int getSeaLevel() { return Terrain.SEA_LEVEL; }
    @Override public Chunk getChunkAt(int x, int z) { return chunk(x, z); }
    @Override public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(chunkKey(x, z)); }
    /**
     * Nothing in this world removes an entry from chunks, so every chunk once touched stays
     * loaded, unlike Paper, which unloads chunks that no player or ticket holds.
     */
    @Override public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    @Override
    public synchronized boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        chunk(x, z);
        return tickets.computeIfAbsent(plugin, p -> new LinkedHashSet<>()).add(chunkKey(x, z));
    }

    @Override
    public synchronized void removePluginChunkTickets(Plugin plugin) {
        tickets.remove(plugin);
    }

    @Override
    public synchronized Map<Plugin, Collection<Chunk>> getPluginChunkTickets() {
        Map<Plugin, Collection<Chunk>> out = new LinkedHashMap<>();
        tickets.forEach((plugin, keys) -> out.put(plugin, keys.stream().map(k -> (Chunk) chunks.get(k)).toList()));
        return out;
    }

    /** Writes changed chunks and the world's state into its folder. */
    @Override
    public synchronized void save() {
        try {
            for (SChunk chunk : chunks.values()) {
                if (chunk.dirty) {
                    chunk.save(regionFile(chunk.getX(), chunk.getZ()));
                }
            }
            saveLevel();
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not save world " + name, failure);
        }
    }

    @Override public void save(boolean flush) { save(); }

    // ------------------------------------------------------------------ identity and state

    @Override public String getName() { return name; }
    @Override public NamespacedKey getKey() { return key; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public long getSeed() { return seed; }
    @Override public int getMinHeight() { return minY; }
    @Override public int getMaxHeight() { return maxY; }
    @Override public File getWorldFolder() { return folder.toFile(); }
    @Override public boolean canGenerateStructures() { return structures; }

    @Override
    public List<Player> getPlayers() {
        return server.players().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> entities = new ArrayList<>(getPlayers());
        entities.addAll(creatures);
        return entities;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, spawnX, spawnY, spawnZ, spawnYaw, spawnPitch);
    }

    /** Stored as the block the location is in, as the real server does. */
    @Override
    public boolean setSpawnLocation(Location location) {
        // The location's world is not checked, unlike Paper, which returns false when the location
        // belongs to another world.
        spawnX = location.getBlockX();
        spawnY = location.getBlockY();
        spawnZ = location.getBlockZ();
        spawnYaw = location.getYaw();
        spawnPitch = location.getPitch();
        return true;
    }

    @Override public WorldBorder getWorldBorder() { return border; }
    /** The time of day, 0..23999. */
    @Override public long getTime() { return time % 24000; }

    /** Moves the clock forward to that time of day (to the next day if it is earlier), as the real server does. */
    @Override public void setTime(long value) { time += Math.floorMod(value - time, 24000L); }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean value) { storm = value; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean value) { thundering = value; }
    @Override public void setDifficulty(Difficulty value) { difficulty = value; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public boolean getPVP() { return pvp; }
    @Override public void setPVP(boolean value) { pvp = value; }
    @Override public boolean getAllowMonsters() { return monsters; }
    @Override public boolean getAllowAnimals() { return animals; }
    @Override public boolean isAutoSave() { return autoSave; }
    @Override public void setAutoSave(boolean value) { autoSave = value; }

    @Override
    public void setSpawnFlags(boolean allowMonsters, boolean allowAnimals) {
        monsters = allowMonsters;
        animals = allowAnimals;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule.getName(), value);
        return true;
    }

    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = rules.get(rule.getName());
        return rule.getType().isInstance(value) ? rule.getType().cast(value) : rule.getDefault();
    }

    @Override
    public String toString() {
        return "SWorld{name=" + name + ",key=" + key + "}";
    }

    /** The border: size, centre and a change over time that moves the size on every tick. */
    final class Border implements WorldBorder {
        double size = 59999968, target = size, x, z;
        long ticks;

        @Override public synchronized double getSize() { return size; }

        @Override
        public synchronized void setSize(double value) {
            // The size is not range-checked, unlike Paper, which rejects sizes below 1 or above
            // the maximum border size.
            size = target = value;
            ticks = 0;
        }

        @Override
        public synchronized void setSize(double value, long seconds) {
            if (seconds <= 0) {
                setSize(value);
                return;
            }
            target = value;
            ticks = seconds * 20;
        }

        synchronized void tick() {
            if (ticks > 0) {
                size += (target - size) / ticks--;
            }
        }

        @Override public Location getCenter() { return new Location(SWorld.this, x, 0, z); }

        @Override
        public void setCenter(double centerX, double centerZ) {
            x = centerX;
            z = centerZ;
        }
    }
}
