/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the managed-world registry. */
package Vystorm.vystorm_core.worlds;

import Vystorm.vystorm_core.CorePlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Worlds created from a {@link WorldSpec}: created or loaded through {@link WorldCreator}, given the
 * spec's spawn, border, difficulty, time and weather, and marked by {@code vystorm-world.yml} in their
 * folder (id, owner, layout hash). A stored layout hash that differs from the spec's recreates the world.
 */
public final class ManagedWorlds {
    /**
     * Entries are keyed by spec id, while the creating set holds the spec's name only for the span
     * of creation. A repeated register returns the known entry. A world whose creation gave null
     * is returned but never stored. When the marker's layout differs from a non-null spec hash,
     * the world is unloaded without saving, its folder is deleted deepest file first so each
     * directory is empty before it goes, and the world is created again. A missing marker never
     * triggers this. Unregister moves any remaining players to the first world's spawn before
     * unloading, and drops the entry even if the unload fails.
     */
    static final String MARKER = "vystorm-world.yml";
    private final CorePlugin core;
    private final Map<String, ManagedWorld> worlds = new ConcurrentHashMap<>();
    /** Names of worlds being created, so they already count as managed during their load event. */
    private final Set<String> creating = ConcurrentHashMap.newKeySet();
    private final Visits visits;

    ManagedWorlds(CorePlugin core) {
        this.core = core;
        this.visits = new Visits(core, this);
    }

    public Visits visits() {
        return visits;
    }

    /** True for worlds the core manages. */
    public boolean managed(World world) {
        return world != null && (creating.contains(world.getName())
                || worlds.values().stream().anyMatch(m -> m.world == world));
    }

    public Optional<ManagedWorld> get(String worldId) {
        return Optional.ofNullable(worlds.get(worldId));
    }

    /** Creates and loads the world, or returns the one already registered under the id. */
    public synchronized ManagedWorld register(Plugin owner, WorldSpec spec) {
        ManagedWorld known = worlds.get(spec.id);
        if (known != null) {
            return known;
        }
        creating.add(spec.name);
        try {
            World world = load(owner, spec);
            ManagedWorld managed = new ManagedWorld(spec.id, owner, spec, world);
            if (world != null) {
                worlds.put(spec.id, managed);
            }
            return managed;
        } finally {
            creating.remove(spec.name);
        }
    }

    /** Ends the world's visits, unloads it and forgets it; its folder stays. */
    public synchronized void unregister(Plugin owner, String worldId) {
        ManagedWorld managed = worlds.get(worldId);
        if (managed == null) {
            throw new IllegalArgumentException("No managed world " + worldId);
        }
        if (managed.owner() != owner) {
            throw new IllegalStateException(worldId + " belongs to " + managed.owner().getName());
        }
        visits.endAll(worldId);
        World world = managed.world;
        if (world != null && Bukkit.getWorld(world.getUID()) != null) {
            for (var player : world.getPlayers()) {
                player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation().add(0.5, 0, 0.5));
            }
            if (!Bukkit.unloadWorld(world, managed.spec.autoSave)) {
                core.getLogger().warning("Managed world " + world.getName() + " could not be unloaded");
            }
        }
        worlds.remove(worldId);
    }

    /** Unregisters every world of the owner. */
    public synchronized void release(Plugin owner) {
        for (ManagedWorld managed : List.copyOf(worlds.values())) {
            if (managed.owner() == owner) {
                unregister(owner, managed.id);
            }
        }
    }

    /** Releases every managed world (the core is disabling). */
    public synchronized void releaseAll() {
        for (ManagedWorld managed : List.copyOf(worlds.values())) {
            unregister(managed.owner(), managed.id);
        }
    }

    ManagedWorld byId(String worldId) {
        return worlds.get(worldId);
    }

    private World load(Plugin owner, WorldSpec spec) {
        World world = create(spec);
        if (world == null) {
            return null;
        }
        Path marker = world.getWorldFolder().toPath().resolve(MARKER);
        String stored = storedLayout(marker);
        if (stored != null && spec.layoutHash != null && !stored.equals(spec.layoutHash)) {
            core.getLogger().info("Layout of " + spec.id + " changed (" + stored + " -> " + spec.layoutHash + "); regenerating");
            Path folder = world.getWorldFolder().toPath();
            if (!Bukkit.unloadWorld(world, false)) {
                throw new IllegalStateException("World " + spec.name + " is in use and cannot be regenerated");
            }
            delete(folder);
            world = create(spec);
            if (world == null) {
                return null;
            }
        }
        apply(world, spec);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", spec.id);
        data.put("owner", owner.getName());
        data.put("layout", spec.layoutHash);
        try {
            DumperOptions block = new DumperOptions();
            block.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Files.writeString(marker, new Yaml(block).dump(data), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            core.getLogger().log(Level.WARNING, "Could not write " + marker, failure);
        }
        return world;
    }

    private static World create(WorldSpec spec) {
        WorldCreator creator = new WorldCreator(spec.name);
        if (spec.generator != null) {
            creator.generator(spec.generator);
        }
        return creator.createWorld();
    }

    private static String storedLayout(Path marker) {
        if (!Files.isRegularFile(marker)) {
            return null;
        }
        try {
            Object data = new Yaml().load(Files.readString(marker, StandardCharsets.UTF_8));
            return data instanceof Map<?, ?> map && map.get("layout") != null ? String.valueOf(map.get("layout")) : "";
        } catch (IOException | RuntimeException broken) {
            return "";
        }
    }

    private void delete(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not delete " + folder + ": " + failure.getMessage(), failure);
        }
    }

    private static void apply(World world, WorldSpec spec) {
        world.setAutoSave(spec.autoSave);
        if (spec.spawn != null) {
            SpawnPoint s = spec.spawn;
            world.setSpawnLocation(new Location(world, s.x(), s.y(), s.z(), s.yaw(), s.pitch()));
        }
        if (spec.borderSize > 0) {
            WorldBorder border = world.getWorldBorder();
            Location center = spec.spawn == null ? world.getSpawnLocation() : new Location(world, spec.spawn.x(), 0, spec.spawn.z());
            border.setCenter(center.getX(), center.getZ());
            border.setSize(spec.borderSize);
        }
        if (spec.difficulty != null) {
            world.setDifficulty(spec.difficulty);
        }
        if (spec.time != null) {
            world.setTime(spec.time);
            rule(world, false, "doDaylightCycle", "advance_time");
        }
        if (spec.lockWeather) {
            world.setStorm(false);
            world.setThundering(false);
            rule(world, false, "doWeatherCycle", "advance_weather");
        }
    }

    /** Sets the first of the named boolean game rules this server knows. */
    @SuppressWarnings("unchecked")
    private static void rule(World world, boolean value, String... names) {
        for (String name : names) {
            GameRule<?> rule = GameRule.getByName(name);
            if (rule != null && rule.getType() == Boolean.class) {
                world.setGameRule((GameRule<Boolean>) rule, value);
                return;
            }
        }
    }
}
