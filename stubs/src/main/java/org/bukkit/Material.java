/* Stand-in of the Paper server API for running the plugin without a server: the block and item types the plugin, the stand-ins and the terrain use. */
package org.bukkit;

import java.util.Locale;

/** Flags: A air, S solid, O occluding, I item, L liquid. */
public enum Material {
    AIR("AI"), VOID_AIR("A"),
    // Terrain and building blocks
    STONE("SOI"), GRASS_BLOCK("SOI"), DIRT("SOI"), BEDROCK("SOI"), SAND("SOI"), NETHERRACK("SOI"),
    END_STONE("SOI"), OBSIDIAN("SOI"), DIAMOND_BLOCK("SOI"), GLASS("SI"), LIME_CONCRETE("SOI"),
    RED_CONCRETE("SOI"), COMMAND_BLOCK("SOI"), LODESTONE("SOI"), TARGET("SOI"), TNT("SOI"),
    MAGMA_BLOCK("SOI"), CACTUS("SI"), CAMPFIRE("SI"), SOUL_CAMPFIRE("SI"), POINTED_DRIPSTONE("SI"),
    BARRIER("SI"), CHEST("SI"), ENDER_CHEST("SI"), END_PORTAL_FRAME("SI"), IRON_BARS("SI"),
    IRON_DOOR("SI"), OAK_DOOR("SI"), RED_BED("SI"), PLAYER_HEAD("SI"), ZOMBIE_HEAD("SI"),
    COMPARATOR("I"), REPEATER("I"), STRUCTURE_VOID("I"), WITHER_ROSE("I"), COBWEB("I"),
    // Fluids and blocks that are no items
    WATER("L"), LAVA("L"), BUBBLE_COLUMN("L"), FIRE(""), SOUL_FIRE(""), SWEET_BERRY_BUSH(""),
    POWDER_SNOW(""), NETHER_PORTAL(""), END_PORTAL(""), END_GATEWAY(""),
    // Items
    ARROW("I"), BOOK("I"), CLOCK("I"), COMPASS("I"), EMERALD("I"), ENDER_PEARL("I"), FILLED_MAP("I"),
    GOLD_INGOT("I"), GOLD_NUGGET("I"), GRAY_DYE("I"), IRON_SWORD("I"), ITEM_FRAME("I"), LAVA_BUCKET("I"),
    LIME_DYE("I"), NAME_TAG("I"), NETHER_STAR("I"), PAPER("I"), RECOVERY_COMPASS("I"), SPYGLASS("I"),
    WATER_BUCKET("I"), WHEAT_SEEDS("I"), WRITABLE_BOOK("I");

    private final String flags;

    Material(String flags) {
        this.flags = flags;
    }

    public boolean isAir() { return flags.contains("A"); }
    public boolean isSolid() { return flags.contains("S"); }
    public boolean isOccluding() { return flags.contains("O"); }
    public boolean isItem() { return flags.contains("I"); }

    /** Matches "stone", "minecraft:stone", "Grass Block" and the like; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String normal = name.strip().toUpperCase(Locale.ROOT);
        if (normal.startsWith("MINECRAFT:")) {
            normal = normal.substring("MINECRAFT:".length());
        }
        normal = normal.replaceAll("\\s+", "_");
        try {
            return valueOf(normal);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
