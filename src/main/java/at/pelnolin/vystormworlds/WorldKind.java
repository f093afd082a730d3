package at.pelnolin.vystormworlds;

import java.util.Locale;

import org.bukkit.World;

/**
 * Every way a world can be generated, each with the Bukkit environment it uses.
 */
enum WorldKind {
    /**
     * FLAT, VOID, AMPLIFIED and LARGE_BIOMES share the NORMAL environment, so of() cannot recover
     * them.
     */
    NORMAL(World.Environment.NORMAL),
    NETHER(World.Environment.NETHER),
    END(World.Environment.THE_END),
    FLAT(World.Environment.NORMAL),
    VOID(World.Environment.NORMAL),
    AMPLIFIED(World.Environment.NORMAL),
    LARGE_BIOMES(World.Environment.NORMAL);

    final World.Environment environment;

    WorldKind(World.Environment environment) {
        this.environment = environment;
    }

    /**
     * The lower-case dash form of the constant name.
     */
    String id() {
        // For example, LARGE_BIOMES becomes "large-biomes". parse accepts every id, so ids
        // round-trip.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Lenient parser for admin input. Accepts the dash form, the underscore
     * form and friendly synonyms ("superflat", "the-nether"); returns
     * {@code null} for anything else.
     */
    static WorldKind parse(String raw) {
        if (raw == null) return null;
        // Underscores are turned into dashes first, so "large_biomes" and "the_nether" match the
        // dash cases.
        var key = raw.strip().toLowerCase(Locale.ROOT).replace('_', '-');
        return switch (key) {
            case "normal", "overworld", "default" -> NORMAL;
            case "nether", "the-nether", "hell" -> NETHER;
            case "end", "the-end" -> END;
            case "flat", "superflat" -> FLAT;
            case "void", "empty" -> VOID;
            case "amplified" -> AMPLIFIED;
            case "large-biomes", "largebiomes" -> LARGE_BIOMES;
            default -> null;
        };
    }

    /**
     * The kind implied by a world's environment. Generator details the
     * environment cannot tell apart (flat vs void, amplified) are lost.
     */
    static WorldKind of(World.Environment environment) {
        // NORMAL and any other environment, such as CUSTOM, map to NORMAL.
        return switch (environment) {
            case NETHER -> NETHER;
            case THE_END -> END;
            default -> NORMAL;
        };
    }
}
