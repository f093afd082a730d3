/*
 * Keeps a static registry of chunk-generator presets keyed by lowercase plugin:name ids, and
 * answers read-only questions about the worlds of the currently attached FullMode. PRESETS is a
 * synchronized LinkedHashMap, so listing follows registration order, and every check-then-act step
 * locks the map itself. attach and detach swap the plugin reference. Each query reads it once into
 * a local, so a concurrent detach cannot null it mid-call, and an empty result is returned while
 * detached.
 */
package at.pelnolin.vystormworlds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.World;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

public final class VystormWorldsApi {
    public record GeneratorPreset(Plugin owner, String id, String label,
            Function<String, ChunkGenerator> generator,
            Function<String, BiomeProvider> biomes) { }

    /**
     * Only the registry's ids and owners guard it; any plugin may add presets under ids no one
     * else owns.
     */
    private static final Map<String, GeneratorPreset> PRESETS =
            Collections.synchronizedMap(new LinkedHashMap<>());
    private static volatile FullMode plugin;

    private VystormWorldsApi() { }
    static void attach(FullMode instance) { plugin = instance; }
    static void detach() { plugin = null; }

    /** Registers a generator preset under a plugin:name id for the given owner. */
    public static void registerGenerator(Plugin owner, String id, String label,
            Function<String, ChunkGenerator> generator,
            Function<String, BiomeProvider> biomes) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(generator, "generator");
        // A null id is tested as the empty string, and ids are lowercased before the pattern
        // check, so lookups must lowercase the same way.
        String key = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (!GeneratorSpec.PRESET_ID.matcher(key).matches())
            throw new IllegalArgumentException("preset id must look like plugin:name: " + id);
        synchronized (PRESETS) {
            GeneratorPreset existing = PRESETS.get(key);
            // The same owner may register an id again to replace its preset; owners are compared
            // by identity.
            if (existing != null && existing.owner() != owner)
                throw new IllegalArgumentException("preset " + key + " belongs to " + existing.owner().getName());
            // A null or blank label falls back to the id.
            PRESETS.put(key, new GeneratorPreset(owner, key, label == null || label.isBlank()
                    ? key : label, generator, biomes));
        }
    }

    public static boolean unregisterGenerator(Plugin owner, String id) {
        synchronized (PRESETS) {
            GeneratorPreset existing = PRESETS.get(id == null ? ""
                    : id.toLowerCase(Locale.ROOT));
            // Returns false for unknown ids and for ids owned by another plugin, leaving them
            // untouched.
            if (existing == null || existing.owner() != owner) return false;
            PRESETS.remove(existing.id());
            return true;
        }
    }

    public static List<GeneratorPreset> generators() {
        // Copies under the lock, because iterating a synchronized map's view needs the map's
        // monitor.
        synchronized (PRESETS) { return List.copyOf(PRESETS.values()); }
    }

    public static Optional<GeneratorPreset> generator(String id) {
        // A single get on the synchronized map needs no outer lock.
        return Optional.ofNullable(PRESETS.get(id == null ? ""
                : id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Removes every preset registered by the owner in one locked pass.
     */
    static void release(Plugin owner) {
        synchronized (PRESETS) { PRESETS.values().removeIf(p -> p.owner() == owner); }
    }

    public static boolean managed(World world) {
        FullMode p = plugin;
        return p != null && world != null && p.settings(world) != null;
    }

    public static Optional<String> group(World world) {
        FullMode p = plugin;
        if (p == null || world == null) return Optional.empty();
        WorldSettings settings = p.settings(world);
        return settings == null ? Optional.empty() : Optional.of(settings.group);
    }

    public static List<String> worlds() {
        FullMode p = plugin;
        if (p == null) return List.of();
        List<String> names = new ArrayList<>();
        // Names come from the registry in its own order; a new list is built on each call.
        for (WorldSettings w : p.registry().all()) names.add(w.name);
        return names;
    }
}
