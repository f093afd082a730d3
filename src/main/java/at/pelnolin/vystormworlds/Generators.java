package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoadOrder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Resolves generator and biome provider references through registered
 * presets and the providing plugins' own Bukkit API.
 */
final class Generators {
    /** The result of resolving one world's generator and biome provider. */
    record Resolved(ChunkGenerator generator, BiomeProvider biomes, String error) {
        /** Whether resolution failed and the world must not be created. */
        boolean failed() { return error != null; }
    }

    /** One offered generator choice in the creation GUI picker. */
    record Choice(String value, String label, boolean preset) {
    }

    private final PluginManager plugins;
    private final Plugin self;

    Generators(PluginManager plugins, Plugin self) {
        this.plugins = plugins;
        this.self = self;
    }

    /**
     * Resolves a reference for {@code world}. An empty generator means vanilla
     * terrain with the requested dimension kind. A set but unresolvable
     * generator is an error, never a silent vanilla fallback. An empty biome
     * provider means "let the generator decide".
     */
    Resolved resolve(GeneratorSpec spec, String biomeProvider, String world) {
        ChunkGenerator generator = null;
        BiomeProvider biomes = null;
        // NONE leaves the generator null, which callers take as vanilla terrain.
        switch (spec.type()) {
            case NONE -> {
            }
            case PRESET -> {
                VystormWorldsApi.GeneratorPreset preset =
                        VystormWorldsApi.generator(spec.id()).orElse(null);
                // A preset whose owning plugin is disabled is treated the same as an unregistered
                // one.
                if (preset == null || !preset.owner().isEnabled()) {
                    return new Resolved(null, null, "generator preset " + spec.id()
                            + " is not registered (plugin missing?)");
                }
                try {
                    // These calls run other plugins' code. LinkageError is caught too, so a class
                    // mismatch becomes an error result instead of escaping.
                    generator = preset.generator().apply(world);
                    biomes = preset.biomes() == null ? null : preset.biomes().apply(world);
                } catch (RuntimeException | LinkageError e) {
                    return new Resolved(null, null,
                            "generator preset " + spec.id() + " failed: " + e);
                }
                if (generator == null) {
                    return new Resolved(null, null,
                            "generator preset " + spec.id() + " returned no generator");
                }
            }
            case PLUGIN -> {
                Plugin owner = plugin(spec.plugin());
                if (owner == null) {
                    return new Resolved(null, null, "generator plugin "
                            + spec.plugin() + " is not installed or not enabled");
                }
                try {
                    // idOrNull passes null when no id was given, rather than "".
                    generator = owner.getDefaultWorldGenerator(world, spec.idOrNull());
                } catch (RuntimeException | LinkageError e) {
                    return new Resolved(null, null, "generator plugin "
                            + owner.getName() + " failed: " + e);
                }
                if (generator == null) {
                    return new Resolved(null, null, owner.getName()
                            + " has no world generator"
                            + (spec.id().isEmpty() ? "" : " for id " + spec.id()));
                }
                try {
                    biomes = owner.getDefaultBiomeProvider(world, spec.idOrNull());
                } catch (RuntimeException | LinkageError ignored) {
                    // A failing biome provider must not veto a working generator.
                    biomes = null;
                }
            }
        }
        // An explicit provider replaces any biomes taken from the generator. Only the PLUGIN form
        // has an effect here: "none", "vanilla" and preset forms parse without error but leave the
        // biomes unchanged.
        if (biomeProvider != null && !biomeProvider.isBlank()) {
            GeneratorSpec providerSpec;
            try {
                providerSpec = GeneratorSpec.parse(biomeProvider);
            } catch (IllegalArgumentException e) {
                return new Resolved(null, null, "biome provider: " + e.getMessage());
            }
            if (providerSpec.type() == GeneratorSpec.Type.PLUGIN) {
                Plugin owner = plugin(providerSpec.plugin());
                if (owner == null) {
                    return new Resolved(null, null, "biome provider plugin "
                            + providerSpec.plugin() + " is not installed or not enabled");
                }
                try {
                    // Unlike the generator's own biome provider above, a failure here fails the
                    // whole result because the provider was requested explicitly.
                    biomes = owner.getDefaultBiomeProvider(world, providerSpec.idOrNull());
                } catch (RuntimeException | LinkageError e) {
                    return new Resolved(null, null, "biome provider " + providerSpec
                            + " failed: " + e);
                }
                if (biomes == null) {
                    return new Resolved(null, null, owner.getName() + " has no biome provider");
                }
            }
        }
        return new Resolved(generator, biomes, null);
    }

    /** The enabled plugin with the given name, or null. */
    Plugin plugin(String name) {
        // An exact name match wins. Otherwise the first case-insensitive match is used, and a
        // disabled match returns null without searching further.
        Plugin exact = plugins.getPlugin(name);
        if (exact != null) return exact.isEnabled() ? exact : null;
        for (Plugin candidate : plugins.getPlugins()) {
            if (candidate.getName().equalsIgnoreCase(name)) {
                return candidate.isEnabled() ? candidate : null;
            }
        }
        return null;
    }

    /** Whether the plugin overrides JavaPlugin's default generator lookup. */
    static boolean providesGenerator(Plugin plugin) {
        try {
            // getMethod also finds the inherited public method, so the declaring class shows
            // whether the plugin overrides it. Non-JavaPlugin plugins always give false.
            return plugin instanceof JavaPlugin && plugin.getClass()
                    .getMethod("getDefaultWorldGenerator", String.class, String.class)
                    .getDeclaringClass() != JavaPlugin.class;
        } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Enabled preset choices first, then other enabled generator plugins. */
    List<Choice> choices() {
        List<Choice> list = new ArrayList<>();
        for (VystormWorldsApi.GeneratorPreset preset : VystormWorldsApi.generators()) {
            if (preset.owner().isEnabled()) {
                // The "preset:" value parses back through GeneratorSpec.parse.
                list.add(new Choice("preset:" + preset.id(), preset.label(), true));
            }
        }
        for (Plugin candidate : plugins.getPlugins()) {
            if (candidate == self || !candidate.isEnabled() || !providesGenerator(candidate)) continue;
            list.add(new Choice(candidate.getName(), candidate.getName(), false));
        }
        return list;
    }

    /** {generator, biome provider} currently configured in bukkit.yml for the world, either entry maybe empty. */
    static String[] bukkitYml(Path file, String world) {
        // A missing, unreadable or invalid file, or one with no worlds section, gives two empty
        // entries instead of an error.
        if (!Files.isRegularFile(file)) return new String[] {"", ""};
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            return new String[] {"", ""};
        }
        ConfigurationSection section = yaml.getConfigurationSection("worlds");
        if (section == null) return new String[] {"", ""};
        for (String key : section.getKeys(false)) {
            // World keys match ignoring case, and the first match wins.
            if (!key.equalsIgnoreCase(world)) continue;
            return new String[] {section.getString(key + ".generator", ""),
                    section.getString(key + ".biome-provider", "")};
        }
        return new String[] {"", ""};
    }

    /**
     * Writes (or clears) the bukkit.yml generator entry, re-reading the live
     * file first and copying it to a backup before the change.
     */
    static void writeBukkitYml(AtomicFilesInterface files, Path file, String world, String generator)
            throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        if (Files.isRegularFile(file)) {
            try {
                // Read errors propagate as IOException. Only a parse failure is rewrapped.
                yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            } catch (InvalidConfigurationException e) {
                // Refusing beats silently rewriting someone's hand-edited file.
                throw new IOException("bukkit.yml is not valid YAML: " + e.getMessage());
            }
            // Each call overwrites the previous backup, so only the copy from just before this
            // change is kept.
            Files.copy(file, file.resolveSibling(file.getFileName() + ".vystormworlds-backup"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        if (generator == null || generator.isBlank()) {
            // The path uses world exactly as given, whereas bukkitYml matches keys ignoring case.
            yaml.set("worlds." + world + ".generator", null);
            ConfigurationSection section = yaml.getConfigurationSection("worlds." + world);
            // Never leave an empty worlds.<world> entry behind.
            if (section != null && section.getKeys(false).isEmpty()) {
                yaml.set("worlds." + world, null);
            }
        } else {
            yaml.set("worlds." + world + ".generator", generator);
        }
        files.write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether the plugin's load order is STARTUP; false when it cannot be read.
     */
    static boolean loadsAtStartup(Plugin plugin) {
        try {
            return plugin.getDescription().getLoad() == PluginLoadOrder.STARTUP;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Lowercases for world-name comparison. */
    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
