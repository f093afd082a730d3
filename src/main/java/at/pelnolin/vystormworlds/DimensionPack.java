package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Writes the internal datapack behind a world's build-height range: a
 * generated datapack under the level's datapacks folder whose dimension_type/
 * and dimension/ JSONs are derived from the vanilla files of the running
 * server jar, with each world's own min_y and height.
 */
final class DimensionPack {
    private DimensionPack() {
    }

    /** The datapack namespace of the generated files. */
    static final String NAMESPACE = "vystormworlds";
    /** The lowest allowed min_y. */
    static final int LOWEST = -2032;
    /**
     * 4064 is HIGHEST - LOWEST, 2032 - (-2032), so only minY -2032 with this height reaches both
     * limits.
     */
    static final int MAX_HEIGHT = 4064;
    /** The highest allowed top (min_y + height). */
    static final int HIGHEST = 2032;

    /**
     * The vanilla terrain range of a dimension kind, as {min_y, top}.
     */
    static int[] terrain(WorldKind kind) {
        return switch (kind) {
            case END, NETHER -> new int[] {0, 128};
            // FLAT and VOID only need the four blocks from -64 to -60 covered, so they allow much
            // smaller ranges than the other kinds.
            case FLAT, VOID -> new int[] {-64, -60};
            default -> new int[] {-64, 320};
        };
    }

    /**
     * The reason key why this (height, generation) pair cannot be applied, or
     * null when it is valid. With vanilla terrain the range must cover the
     * kind's vanilla terrain range.
     */
    static String validate(WorldKind kind, int minY, int height, boolean vanillaTerrain) {
        // Java's % keeps the sign, so negatives are checked too: -64 % 16 is 0, -40 % 16 is -8 and
        // is refused.
        if (minY % 16 != 0 || height % 16 != 0) return "height-multiple";
        if (height < 16 || height > MAX_HEIGHT) return "height-range";
        // The top is minY + height. For example, minY -64 with height 2112 gives top 2048, which
        // is over 2032 and is refused.
        if (minY < LOWEST || minY + height > HIGHEST) return "height-range";
        if (vanillaTerrain) {
            int[] terrain = terrain(kind);
            // For example, an overworld range of minY -64 and height 256 tops out at 192, below
            // 320, so it is refused.
            if (minY > terrain[0] || minY + height < terrain[1]) return "height-terrain";
        }
        return null;
    }

    /** The worlds.yml world name as a datapack resource key path. */
    static String key(String world) {
        // Worlds whose names differ only in case map to the same key and, in write, to the same
        // files.
        return NAMESPACE + ":" + world.toLowerCase(Locale.ROOT);
    }

    /** The vanilla dimension a world kind is derived from. */
    static String vanillaType(WorldKind kind) {
        return switch (kind) {
            case NETHER -> "the_nether";
            case END -> "the_end";
            default -> "overworld";
        };
    }

    /**
     * The world's dimension_type JSON: the vanilla type of this kind with
     * min_y/height replaced. logical_height is patched too: a vanilla
     * logical_height below the vanilla height is kept (capped at the new
     * height), otherwise it follows the new height.
     */
    static String dimensionType(String vanillaJson, int minY, int height) {
        JsonObject type = JsonParser.parseString(vanillaJson).getAsJsonObject();
        // A missing logical_height or height falls back to the new height, so logical_height then
        // simply follows it.
        int logical = type.has("logical_height") ? type.get("logical_height").getAsInt() : height;
        int vanillaHeight = type.has("height") ? type.get("height").getAsInt() : height;
        type.addProperty("min_y", minY);
        type.addProperty("height", height);
        // For example, logical 128 under vanilla height 256 gives 96 for a new height of 96 and
        // keeps 128 for a new height of 384. If logical equals the vanilla height, it becomes the
        // new height.
        type.addProperty("logical_height", logical < vanillaHeight ? Math.min(logical, height) : height);
        return new GsonBuilder().setPrettyPrinting().create().toJson(type);
    }

    /** {world preset name, dimension key} — the vanilla preset each kind is copied from. */
    static String[] presetSource(WorldKind kind) {
        return switch (kind) {
            case NETHER -> new String[] {"normal", "minecraft:the_nether"};
            case END -> new String[] {"normal", "minecraft:the_end"};
            case FLAT, VOID -> new String[] {"flat", "minecraft:overworld"};
            case AMPLIFIED -> new String[] {"amplified", "minecraft:overworld"};
            case LARGE_BIOMES -> new String[] {"large_biomes", "minecraft:overworld"};
            default -> new String[] {"normal", "minecraft:overworld"};
        };
    }

    /** This world's stem: the copied vanilla generator plus a reference to its own type. */
    static String levelStem(String presetJson, WorldKind kind, String typeKey) {
        JsonObject preset = JsonParser.parseString(presetJson).getAsJsonObject();
        JsonObject dimension = preset.getAsJsonObject("dimensions")
                .getAsJsonObject(presetSource(kind)[1]);
        // The copy detaches the generator from the parsed preset, so the edits below change only
        // the stem's tree.
        JsonObject generator = dimension.getAsJsonObject("generator").deepCopy();
        if (kind == WorldKind.VOID) {
            // The void is the flat generator without layers, structures,
            // features or lakes, in the void biome.
            JsonObject settings = generator.getAsJsonObject("settings");
            settings.add("layers", new JsonArray());
            settings.add("structure_overrides", new JsonArray());
            settings.addProperty("features", false);
            settings.addProperty("lakes", false);
            settings.addProperty("biome", "minecraft:the_void");
        }
        JsonObject stem = new JsonObject();
        // The stem refers to the dimension_type key written under the same lowercase name in
        // write.
        stem.addProperty("type", typeKey);
        stem.add("generator", generator);
        return new GsonBuilder().setPrettyPrinting().create().toJson(stem);
    }

    /** pack.mcmeta for the internal pack, accepting the server's and any newer format. */
    static String packMeta(int dataFormat) {
        JsonObject pack = new JsonObject();
        pack.addProperty("description", "Vystorm Worlds: custom build heights");
        pack.addProperty("pack_format", dataFormat);
        // max_format 9999 keeps the pack accepted by newer formats.
        pack.addProperty("min_format", dataFormat);
        pack.addProperty("max_format", 9999);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    /** The datapack's folder inside a world's level directory. */
    static Path folder(Path level) {
        return level.resolve("datapacks").resolve(NAMESPACE);
    }

    /** Writes (or rewrites) this world's pieces of the internal pack. */
    static void write(AtomicFilesInterface files, Path level, String world, WorldKind kind,
                      int minY, int height, ClassLoader server) throws IOException {
        // All JSON is built before any file is written, so a missing vanilla resource throws
        // before the pack is touched.
        String vanilla = resource(server, "data/minecraft/dimension_type/"
                + vanillaType(kind) + ".json");
        String type = dimensionType(vanilla, minY, height);
        String presetRef = "data/minecraft/worldgen/world_preset/" + presetSource(kind)[0] + ".json";
        String stem = levelStem(resource(server, presetRef), kind, key(world));
        int format = dataFormat(server);

        Path pack = folder(level);
        Path data = pack.resolve("data").resolve(NAMESPACE);
        // pack.mcmeta is shared by every world in the pack and is rewritten on each call.
        files.write(pack.resolve("pack.mcmeta"), packMeta(format).getBytes(StandardCharsets.UTF_8));
        files.write(data.resolve("dimension_type").resolve(world.toLowerCase(Locale.ROOT) + ".json"),
                type.getBytes(StandardCharsets.UTF_8));
        files.write(data.resolve("dimension").resolve(world.toLowerCase(Locale.ROOT) + ".json"),
                stem.getBytes(StandardCharsets.UTF_8));
    }

    /** Drops one world's pieces (the pack folder itself is kept). */
    static void remove(Path level, String world) throws IOException {
        Path data = folder(level).resolve("data").resolve(NAMESPACE);
        Files.deleteIfExists(data.resolve("dimension_type").resolve(world.toLowerCase(Locale.ROOT) + ".json"));
        Files.deleteIfExists(data.resolve("dimension").resolve(world.toLowerCase(Locale.ROOT) + ".json"));
    }

    /** Whether this world's stem exists in the internal pack. */
    static boolean exists(Path level, String world) {
        return Files.isRegularFile(folder(level).resolve("data").resolve(NAMESPACE)
                .resolve("dimension").resolve(world.toLowerCase(Locale.ROOT) + ".json"));
    }

    /** A resource of the running server jar as UTF-8 text. */
    static String resource(ClassLoader loader, String path) throws IOException {
        try (InputStream in = loader.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource; this turns that into an
            // IOException that names the path.
            if (in == null) throw new IOException("vanilla file " + path + " not found in the server jar");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The data pack format of this server, 107 when version.json does not tell it. */
    static int dataFormat(ClassLoader loader) {
        try {
            JsonObject version = JsonParser.parseString(resource(loader, "version.json")).getAsJsonObject();
            // Prefer pack_version.data_major, then pack_version.data.
            JsonElement pack = version.get("pack_version");
            if (pack != null && pack.isJsonObject() && pack.getAsJsonObject().has("data_major")) {
                return pack.getAsJsonObject().get("data_major").getAsInt();
            }
            // 107 is used when pack_version is absent, is not an object, or has neither key. Any
            // read or parse failure also lands on 107 through the catch.
            return pack == null || !pack.isJsonObject() || !pack.getAsJsonObject().has("data")
                    ? 107 : pack.getAsJsonObject().get("data").getAsInt();
        } catch (IOException | RuntimeException e) {
            return 107;
        }
    }
}
