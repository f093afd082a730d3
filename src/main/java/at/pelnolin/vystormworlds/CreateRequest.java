/*
 * Turns the word list after /worlds create into an immutable request, or into a message key plus
 * the offending token when something is wrong. parse walks the tokens once, each key:value or bare
 * kind word updating one local. It then checks the combinations, custom height and companion
 * dimensions, before building the record. settings and linked turn a finished request into the
 * WorldSettings for the main world and its hidden nether or end companions.
 */
package at.pelnolin.vystormworlds;

import java.util.List;

import org.bukkit.World;

/** The parsed command line of {@code /worlds create}; pure so it runs under test without a server. */
record CreateRequest(String name, WorldKind kind, Long seed, GeneratorSpec generator, String biomeProvider,
                     boolean structures, boolean withNether, boolean withEnd,
                     String group, Integer minY, Integer height) {

    /**
     * Exactly one of request and error is set; token names what was rejected, and is empty when
     * the error concerns a combination.
     */
    record Parsed(CreateRequest request, String error, String token) {}

    /**
     * Every token is self-described ({@code seed:}, {@code generator:}, {@code group:}) or a bare
     * kind word — anything else is rejected rather than ignored.
     */
    static Parsed parse(String name, List<String> tokens, String defaultGroup) {
        WorldKind kind = WorldKind.NORMAL;
        Long seed = null;
        GeneratorSpec generator = GeneratorSpec.NONE;
        String biomes = "";
        String group = defaultGroup;
        boolean structures = true, nether = false, end = false;
        // A custom height needs both min-y and height.
        Integer minY = null, height = null;
        for (String token : tokens) {
            int colon = token.indexOf(':');
            // The part before the first colon is lower-cased as the key and the rest is kept as
            // typed; a token without a colon has an empty value and is matched whole, so "+nether"
            // hits its case directly.
            String key = (colon < 0 ? token : token.substring(0, colon)).toLowerCase(java.util.Locale.ROOT);
            String value = colon < 0 ? "" : token.substring(colon + 1);
            try {
                switch (key) {
                    // An empty value such as "seed:" gives null, meaning a random seed.
                    case "seed", "s" -> seed = seed(value);
                    case "generator", "gen", "g" -> generator = GeneratorSpec.parse(value);
                    case "biomes", "biome-provider" -> {
                        // The provider text is parsed only so a bad one is rejected here; the
                        // stored value is the stripped raw text.
                        GeneratorSpec.parse(value); // validates, same rules
                        biomes = value.strip();
                    }
                    case "structures" -> {
                        Boolean b = Properties.bool(value.toLowerCase(java.util.Locale.ROOT));
                        if (b == null) return new Parsed(null, "bad-option", token);
                        structures = b;
                    }
                    case "with-nether", "+nether" -> nether = true;
                    case "with-end", "+end" -> end = true;
                    case "group" -> {
                        if (!WorldSettings.validGroup(value.toLowerCase(java.util.Locale.ROOT)))
                            return new Parsed(null, "bad-group", token);
                        group = value.toLowerCase(java.util.Locale.ROOT);
                    }
                    // NumberFormatException is an IllegalArgumentException, so a bad number lands
                    // in the shared catch below and gives bad-option.
                    case "min-y", "miny" -> minY = Integer.parseInt(value.strip());
                    case "height" -> height = Integer.parseInt(value.strip());
                    default -> {
                        // Unknown keys fall here, and only a colon-free token may be a kind word:
                        // "flat" sets the kind, while "foo:bar" is refused.
                        WorldKind parsed = colon < 0 ? WorldKind.parse(token) : null;
                        if (parsed == null) return new Parsed(null, "bad-option", token);
                        kind = parsed;
                    }
                }
            } catch (IllegalArgumentException bad) { // bad numbers and generator specs
                return new Parsed(null, "bad-option", token);
            }
        }
        // Both or neither.
        if ((minY != null) != (height != null)) return new Parsed(null, "height-both", "");
        // With both given, the checks run in this order and the first failure wins: companions,
        // the dimension limits, a preset or biome provider, then a seed.
        if (minY != null) {
            if (nether || end) return new Parsed(null, "height-companions", "");
            // The last argument is true only for a world with no generator that is not a void
            // world.
            String problem = DimensionPack.validate(kind, minY, height, generator.none() && kind != WorldKind.VOID);
            if (problem != null) return new Parsed(null, problem, "min-y:" + minY + " height:" + height);
            // A custom height does not combine with a preset generator or a biome provider.
            if (generator.type() == GeneratorSpec.Type.PRESET || !biomes.isEmpty())
                return new Parsed(null, "height-generator", "");
            // Nor with a seed.
            if (seed != null) return new Parsed(null, "height-seed", "");
        }
        // Companion dimensions can only be linked to an overworld-environment world.
        if ((nether || end) && kind.environment != World.Environment.NORMAL)
            return new Parsed(null, "links-overworld", "");
        return new Parsed(new CreateRequest(name, kind, seed, generator, biomes, structures,
                nether, end, group, minY, height), null, null);
    }

    /** A blank seed is *random*; a number is taken as is, any other text by its hash code. */
    static Long seed(String raw) {
        // E.g. "12345" gives 12345, "hello" gives "hello".hashCode() widened to long, and null or
        // blank gives null.
        String text = raw == null ? "" : raw.strip();
        if (text.isEmpty()) return null;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException words) {
            // Vanilla's own rule for "type a word, get a world".
            return (long) text.hashCode();
        }
    }

    WorldSettings settings() {
        WorldSettings worldSettings = new WorldSettings(name);
        worldSettings.kind = kind;
        worldSettings.seed = seed;
        worldSettings.generator = generator;
        worldSettings.biomeProvider = biomeProvider;
        worldSettings.structures = structures;
        worldSettings.group = group;
        worldSettings.minY = minY;
        worldSettings.height = height;
        // The icon follows the kind; any other kind keeps an empty icon.
        worldSettings.icon = switch (kind) {
            case NETHER -> "netherrack";
            case END -> "end_stone";
            case FLAT -> "grass_block";
            case VOID -> "glass";
            case AMPLIFIED -> "stone";
            default -> "";
        };
        return worldSettings;
    }

    /** The hidden companions a {@code +nether}/{@code +end} create produces. */
    WorldSettings linked(WorldKind dimension, Long resolvedSeed) {
        return companion(name, dimension, resolvedSeed, group, structures);
    }

    /** The settings a hidden companion world runs with. */
    static WorldSettings companion(String name, WorldKind dimension, Long resolvedSeed, String group,
                                   boolean structures) {
        // Any dimension other than NETHER is named as the end, e.g. survival becomes
        // survival_nether or survival_the_end.
        WorldSettings worldSettings = new WorldSettings(name + (dimension == WorldKind.NETHER ? "_nether" : "_the_end"));
        worldSettings.kind = dimension;
        worldSettings.seed = resolvedSeed;
        worldSettings.structures = structures;
        worldSettings.group = group;
        worldSettings.hidden = true;
        worldSettings.icon = dimension == WorldKind.NETHER ? "netherrack" : "end_stone";
        return worldSettings;
    }
}
