/*
 * Stand-in of the Paper server API for running the plugin without a server: the server itself.
 * It runs on a folder with the current nested layout (main level <folder>/world, every dimension,
 * the overworld too, in <level>/dimensions/<namespace>/<name>), loads the plugins, the main world
 * with its nether and end and the datapack dimensions, ticks the scheduler and the worlds, and records
 * everything players, the console and the loggers are sent as output lines.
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongFunction;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoadOrder;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandinServer implements Server {
    private final Path folder, level;
    private final Thread mainThread = Thread.currentThread();
    private final boolean echo;
    private final List<String> output = new ArrayList<>();
    private final Logger logger = Logger.getLogger("Server");
    private final SPluginManager plugins = new SPluginManager(this);
    private final SScheduler scheduler = new SScheduler();
    /** Durations of the last ticks, for the tick rate. */
    private final long[] tickNanos = new long[100];
    private int ticks;
    private final SCommandMap commands = new SCommandMap(this);
    private final Console console = new Console(this);
    private final List<SWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<SPlayer> online = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        private final SimpleFormatter format = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (isLoggable(record)) {
                String text = format.formatMessage(record);
                if (record.getThrown() != null) {
                    text += ": " + record.getThrown();
                    record.getThrown().printStackTrace();
                }
                print("[log] " + record.getLevel() + " " + record.getLoggerName() + ": ", text);
            }
        }

        @Override public void flush() { }
        @Override public void close() { }
    };
    private Handler[] rootHandlers = new Handler[0];

    /** The server on this folder; the calling thread becomes its main thread. */
    StandinServer(Path folder, boolean echo) {
        this.folder = folder.toAbsolutePath().normalize();
        this.level = this.folder.resolve("world");
        this.echo = echo;
    }

    /** Loads the plugins, enables the STARTUP ones, loads the worlds, then enables the rest. */
    void start(boolean withCore) throws IOException {
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        rootHandlers = root.getHandlers();
        Stream.of(rootHandlers).forEach(root::removeHandler);
        root.addHandler(logHandler);
        Files.createDirectories(level);
        plugins.load(withCore);
        plugins.enable(PluginLoadOrder.STARTUP);
        createWorld(new WorldCreator("world", NamespacedKey.minecraft("overworld")));
        createWorld(new WorldCreator("world_nether", NamespacedKey.minecraft("the_nether")).environment(World.Environment.NETHER));
        createWorld(new WorldCreator("world_the_end", NamespacedKey.minecraft("the_end")).environment(World.Environment.THE_END));
        loadDimensions();
        plugins.enable(PluginLoadOrder.POSTWORLD);
    }

    /** Disables the plugins (last first), saves the players and the worlds. */
    void stop() throws InterruptedException {
        plugins.disableAll();
        for (SPlayer player : online) {
            player.saveData();
            player.online = false;
        }
        online.clear();
        for (SWorld world : worlds) {
            try {
                world.save();
            } catch (RuntimeException failure) {
                logger.log(Level.SEVERE, "Could not save " + world.getName(), failure);
            }
        }
        scheduler.shutdown();
        Logger root = Logger.getLogger("");
        root.removeHandler(logHandler);
        Stream.of(rootHandlers).forEach(root::addHandler);
        Bukkit.setServer(null);
    }

    /** One tick: optionally waits for async tasks first, then runs the due tasks and moves the worlds on. */
    void tick(boolean waitForAsync) throws InterruptedException {
        if (waitForAsync) {
            scheduler.awaitAsync(10_000);
        }
        long start = System.nanoTime();
        scheduler.tick();
        worlds.forEach(SWorld::tick);
        tickNanos[ticks++ % tickNanos.length] = System.nanoTime() - start;
    }

    @Override
    public double getAverageTickTime() {
        int count = Math.min(ticks, tickNanos.length);
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += tickNanos[i];
        }
        return count == 0 ? 0 : sum / (count * 1_000_000.0);
    }

    /** A tick may take 50 ms at 20 ticks a second; slower ticks lower the rate. */
    @Override
    public double[] getTPS() {
        // The three entries are one and the same value, worked out from the average of up to the
        // last 100 tick times, unlike Paper, whose getTPS gives separate 1-, 5- and 15-minute
        // averages. An average tick of 100 ms gives 1000 / 100 = 10 in each entry, and any average
        // up to 50 ms gives 20.
        double tps = 1000 / Math.max(50, getAverageTickTime());
        return new double[] {tps, tps, tps};
    }

    // ------------------------------------------------------------------ output

    /** Records (and in interactive mode prints) each line of text with the prefix. */
    synchronized void print(String prefix, String text) {
        for (String line : text.split("\n", -1)) {
            output.add(prefix + line);
            if (echo) {
                System.out.println(prefix + line);
            }
        }
    }

    synchronized List<String> outputSince(int from) {
        return List.copyOf(output.subList(from, output.size()));
    }

    // ------------------------------------------------------------------ worlds

    private Path folderOf(NamespacedKey key) {
        return level.resolve("dimensions").resolve(key.getNamespace()).resolve(key.getKey());
    }

    @Override
    public World createWorld(WorldCreator creator) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Cannot create a world asynchronously");
        }
        World existing = getWorld(creator.name());
        if (existing != null || (existing = getWorld(creator.key())) != null) {
            return existing;
        }
        migrate(folder.resolve(creator.name()), folderOf(creator.key()));
        ChunkGenerator generator = creator.generator() != null ? creator.generator() : configuredGenerator(creator.name());
        boolean normal = creator.environment() == World.Environment.NORMAL;
        return load(creator, generator, seed -> Terrain.of(creator.environment(), creator.type(), seed), normal ? -64 : 0, normal ? 320 : 256);
    }

    /** A world folder of the old layout (<container>/<name> with level.dat) moves into its dimension folder on first load. */
    private static void migrate(Path old, Path target) {
        if (Files.exists(target) || target.startsWith(old) || !Files.isRegularFile(old.resolve("level.dat"))) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            Files.move(old, target);
            for (String dimension : List.of("DIM-1", "DIM1")) {
                if (!Files.exists(target.resolve("region")) && Files.isDirectory(target.resolve(dimension).resolve("region"))) {
                    Files.move(target.resolve(dimension).resolve("region"), target.resolve("region"));
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not move " + old + " to " + target, failure);
        }
    }

    private World load(WorldCreator creator, ChunkGenerator generator, LongFunction<Terrain> terrain, int minY, int maxY) {
        try {
            SWorld world = new SWorld(this, creator, folderOf(creator.key()), generator, terrain, minY, maxY);
            worlds.add(world);
            // Only WorldLoadEvent is called here, unlike the Bukkit server, which calls
            // WorldInitEvent before WorldLoadEvent when it loads a world.
            callEvent(new WorldLoadEvent(world));
            return world;
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load world " + creator.name(), failure);
        }
    }

    /** The generator bukkit.yml (in the working directory) names for the world: worlds.<name>.generator: Plugin[:id]. */
    private ChunkGenerator configuredGenerator(String world) {
        Path file = Path.of("bukkit.yml");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        String entry = yaml.getString("worlds." + world + ".generator", "");
        if (entry.isBlank()) {
            return null;
        }
        String[] parts = entry.split(":", 2);
        Plugin plugin = plugins.getPlugin(parts[0]);
        if (plugin == null || !plugin.isEnabled()) {
            logger.severe("Could not set generator for world '" + world + "': Plugin '" + parts[0] + "' is not enabled yet (is it load:STARTUP?)");
            return null;
        }
        ChunkGenerator generator = plugin.getDefaultWorldGenerator(world, parts.length > 1 ? parts[1] : null);
        if (generator == null) {
            logger.severe("Could not set generator for world '" + world + "': Plugin '" + plugin.getName() + "' does not contain a generator for " + entry);
        }
        return generator;
    }

    /** Loads every <level>/datapacks/<pack>/data/<ns>/dimension/<name>.json as world ns:name with its type's height. */
    private void loadDimensions() throws IOException {
        Path packs = level.resolve("datapacks");
        if (!Files.isDirectory(packs)) {
            return;
        }
        List<Path> stems;
        try (Stream<Path> files = Files.walk(packs, 5)) {
            stems = files.filter(f -> f.getFileName().toString().endsWith(".json") && f.getParent().getFileName().toString().equals("dimension")
                    && packs.relativize(f).getNameCount() == 5 && packs.relativize(f).getName(1).toString().equals("data")).sorted().toList();
        }
        for (Path stem : stems) {
            String ns = stem.getParent().getParent().getFileName().toString();
            String name = stem.getFileName().toString().replaceFirst("\\.json$", "");
            try {
                NamespacedKey key = new NamespacedKey(ns, name);
                if (getWorld(key) != null) {
                    continue;
                }
                JsonObject dimension = JsonParser.parseString(Files.readString(stem)).getAsJsonObject();
                NamespacedKey typeKey = NamespacedKey.fromString(dimension.get("type").getAsString());
                Path ownType = stem.getParent().getParent().getParent().resolve(typeKey.getNamespace()).resolve("dimension_type").resolve(typeKey.getKey() + ".json");
                JsonObject type = JsonParser.parseString(Files.isRegularFile(ownType) ? Files.readString(ownType)
                        : vanilla("data/minecraft/dimension_type/" + typeKey.getKey() + ".json")).getAsJsonObject();
                String effects = type.has("effects") ? type.get("effects").getAsString() : "minecraft:overworld";
                World.Environment environment = effects.endsWith("the_nether") ? World.Environment.NETHER
                        : effects.endsWith("the_end") ? World.Environment.THE_END : World.Environment.NORMAL;
                JsonObject generator = dimension.getAsJsonObject("generator");
                List<Material> layers = new ArrayList<>();
                Terrain.Kind kind = Terrain.Kind.FLAT;
                if (generator.get("type").getAsString().endsWith("flat")) {
                    for (JsonElement layer : generator.getAsJsonObject("settings").getAsJsonArray("layers")) {
                        Material block = Material.matchMaterial(layer.getAsJsonObject().get("block").getAsString());
                        for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) {
                            layers.add(block == null ? Material.AIR : block);
                        }
                    }
                } else {
                    String settings = generator.get("settings").getAsString();
                    kind = settings.endsWith("nether") ? Terrain.Kind.NETHER : settings.endsWith("end") ? Terrain.Kind.END : Terrain.Kind.NORMAL;
                }
                Terrain.Kind terrainKind = kind;
                WorldCreator creator = WorldCreator.ofKey(key).environment(environment);
                int minY = type.get("min_y").getAsInt();
                load(creator, configuredGenerator(creator.name()), seed -> new Terrain(terrainKind, layers, seed), minY, minY + type.get("height").getAsInt());
            } catch (IOException | RuntimeException failure) {
                logger.log(Level.SEVERE, "Could not load dimension " + ns + ":" + name, failure);
            }
        }
    }

    private static String vanilla(String path) throws IOException {
        try (var in = StandinServer.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("No vanilla file " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Cannot unload a world asynchronously");
        }
        if (!(world instanceof SWorld loaded) || !worlds.contains(loaded) || worlds.getFirst() == loaded || !loaded.getPlayers().isEmpty()) {
            return false;
        }
        // No WorldUnloadEvent is called before unloading in this stub, so no plugin can cancel the
        // unload. The Bukkit server calls that event first and returns false when it is cancelled.
        if (save) {
            loaded.save();
        }
        return worlds.remove(loaded);
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    public World getWorld(NamespacedKey key) {
        return worlds.stream().filter(w -> w.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override public File getWorldContainer() { return folder.toFile(); }
    @Override public Path getLevelDirectory() { return level; }

    // ------------------------------------------------------------------ players

    /** A player joins (first time: at the main world spawn; else where they left), made operator first if asked. */
    SPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        SPlayer player = new SPlayer(this, name, id, worlds.getFirst().getSpawnLocation().add(0.5, 0, 0.5));
        File saved = playerFile(id).toFile();
        if (saved.isFile()) {
            try {
                player.load(saved);
            } catch (Exception failure) {
                logger.log(Level.WARNING, "Could not read the player data of " + name, failure);
            }
        }
        if (op) {
            player.setOp(true);
        }
        online.add(player);
        ((SWorld) player.getWorld()).chunk(player.getLocation().getBlockX() >> 4, player.getLocation().getBlockZ() >> 4);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    void quit(SPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.saveData();
        player.online = false;
        online.remove(player);
    }

    Path playerFile(UUID id) {
        return level.resolve("playerdata").resolve(id + ".yml");
    }

    List<SPlayer> players() {
        return online;
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ the rest

    void callEvent(Event event) {
        plugins.callEvent(event);
    }

    SPluginManager plugins() {
        return plugins;
    }

    public Logger getLogger() { return logger; }
    @Override public SPluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public CommandMap getCommandMap() { return commands; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commands.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new SInventory(owner, size, title);
    }
}
