/*
 * Immutable snapshot of one player's saved state for a group, recording which parts it actually
 * carries. The compact constructor normalises nulls and copies collections, fresh gives a complete
 * default state, and retainInactive layers a partial snapshot over an older one part by part.
 */
package at.pelnolin.vystormworlds;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

record PlayerState(String group, long savedAt, Set<Part> parts, String inventory, int heldSlot,
                   String enderChest, int level, float progress, int totalExperience, double health,
                   int food, float saturation, float exhaustion, List<Effect> effects) {
    enum Part {
        INVENTORY,
        ENDER_CHEST,
        EXPERIENCE,
        HEALTH,
        HUNGER,
        EFFECTS;

        /**
         * Lower-case and hyphenated, e.g. ENDER_CHEST becomes ender-chest.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /**
         * Matches either the hyphenated id or the constant name, ignoring case and surrounding
         * whitespace, so both ender-chest and ENDER_CHEST work; null or unknown input yields null.
         */
        static Part parse(String raw) {
            if (raw == null) return null;
            for (Part part : values()) {
                if (part.id().equalsIgnoreCase(raw.strip()) || part.name().equalsIgnoreCase(raw.strip())) return part;
            }
            return null;
        }
    }

    record Effect(String type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
    }

    PlayerState {
        // EnumSet.copyOf throws on an empty plain collection, so null or empty input takes the
        // noneOf branch instead.
        parts = parts == null || parts.isEmpty() ? EnumSet.noneOf(Part.class) : EnumSet.copyOf(parts);
        inventory = inventory == null ? "" : inventory;
        enderChest = enderChest == null ? "" : enderChest;
        effects = effects == null ? List.of() : List.copyOf(effects);
    }

    static PlayerState fresh(String group) {
        return new PlayerState(group, 0L, EnumSet.allOf(Part.class),
                "", 0, "", 0, 0F, 0, 20D, 20, 5F, 0F, List.of());
    }

    /**
     * For each part present here this snapshot's values win, otherwise the previous snapshot's
     * values are kept, and the result claims the union of both part sets; group and savedAt always
     * come from this snapshot.
     */
    PlayerState retainInactive(PlayerState previous) {
        Set<Part> combined = EnumSet.noneOf(Part.class);
        combined.addAll(parts);
        combined.addAll(previous.parts);
        PlayerState inv = has(Part.INVENTORY) ? this : previous;
        PlayerState xp = has(Part.EXPERIENCE) ? this : previous;
        PlayerState hunger = has(Part.HUNGER) ? this : previous;
        return new PlayerState(group, savedAt, combined,
                inv.inventory, inv.heldSlot,
                has(Part.ENDER_CHEST) ? enderChest : previous.enderChest,
                xp.level, xp.progress, xp.totalExperience,
                has(Part.HEALTH) ? health : previous.health,
                hunger.food, hunger.saturation, hunger.exhaustion,
                has(Part.EFFECTS) ? effects : previous.effects);
    }

    boolean has(Part part) {
        return parts.contains(part);
    }
}
