/* Stand-in of the Paper server API for running the plugin without a server: the block and item types the plugin, the stand-ins and the terrain use, and the common ones a player would name. */
package org.bukkit;

import java.util.Locale;

/** Flags: A air, S solid, O occluding, I item, L liquid. */
public enum Material {
    /**
     * The flag letters are fixed text here, while Paper takes isAir, isSolid, isOccluding and
     * isItem from the game's data; only the constants listed exist, so other names give null from
     * matchMaterial.
     */
    AIR("AI"), VOID_AIR("A"),
    // Terrain and building blocks
    STONE("SOI"), GRASS_BLOCK("SOI"), DIRT("SOI"), BEDROCK("SOI"), SAND("SOI"), NETHERRACK("SOI"),
    END_STONE("SOI"), OBSIDIAN("SOI"), DIAMOND_BLOCK("SOI"), GLASS("SI"), LIME_CONCRETE("SOI"),
    RED_CONCRETE("SOI"), COMMAND_BLOCK("SOI"), LODESTONE("SOI"), TARGET("SOI"), TNT("SOI"),
    MAGMA_BLOCK("SOI"), CACTUS("SI"), CAMPFIRE("SI"), SOUL_CAMPFIRE("SI"), POINTED_DRIPSTONE("SI"),
    BARRIER("SI"), CHEST("SI"), ENDER_CHEST("SI"), END_PORTAL_FRAME("SI"), IRON_BARS("SI"),
    IRON_DOOR("SI"), OAK_DOOR("SI"), RED_BED("SI"), PLAYER_HEAD("SI"), ZOMBIE_HEAD("SI"),
    COMPARATOR("I"), REPEATER("I"), STRUCTURE_VOID("I"), WITHER_ROSE("I"), COBWEB("I"),
    // Common blocks and ores
    COBBLESTONE("SOI"), MOSSY_COBBLESTONE("SOI"), GRANITE("SOI"), DIORITE("SOI"), ANDESITE("SOI"),
    DEEPSLATE("SOI"), GRAVEL("SOI"), CLAY("SOI"), SANDSTONE("SOI"), RED_SAND("SOI"), PODZOL("SOI"),
    MYCELIUM("SOI"), MOSS_BLOCK("SOI"), SNOW_BLOCK("SOI"), ICE("SI"), PACKED_ICE("SOI"), OAK_LOG("SOI"),
    SPRUCE_LOG("SOI"), BIRCH_LOG("SOI"), OAK_PLANKS("SOI"), SPRUCE_PLANKS("SOI"), BIRCH_PLANKS("SOI"),
    OAK_LEAVES("SI"), BRICKS("SOI"), STONE_BRICKS("SOI"), TERRACOTTA("SOI"), WHITE_WOOL("SOI"),
    WHITE_CONCRETE("SOI"), QUARTZ_BLOCK("SOI"), PRISMARINE("SOI"), SEA_LANTERN("SOI"), GLOWSTONE("SOI"),
    SOUL_SAND("SOI"), NETHER_BRICKS("SOI"), BLACKSTONE("SOI"), BASALT("SOI"), CRYING_OBSIDIAN("SOI"),
    END_STONE_BRICKS("SOI"), PURPUR_BLOCK("SOI"), BOOKSHELF("SOI"), CRAFTING_TABLE("SOI"), FURNACE("SOI"),
    HAY_BLOCK("SOI"), PUMPKIN("SOI"), MELON("SOI"), SPONGE("SOI"), NOTE_BLOCK("SOI"), JUKEBOX("SOI"),
    SLIME_BLOCK("SI"), HONEY_BLOCK("SI"), ANVIL("SI"), BEACON("SI"), ENCHANTING_TABLE("SI"), LANTERN("SI"),
    CAKE("SI"), TORCH("I"), LADDER("I"), POPPY("I"), DANDELION("I"), OAK_SAPLING("I"), SUGAR_CANE("I"),
    COAL_ORE("SOI"), IRON_ORE("SOI"), COPPER_ORE("SOI"), GOLD_ORE("SOI"), REDSTONE_ORE("SOI"),
    LAPIS_ORE("SOI"), DIAMOND_ORE("SOI"), EMERALD_ORE("SOI"), NETHER_QUARTZ_ORE("SOI"), ANCIENT_DEBRIS("SOI"),
    COAL_BLOCK("SOI"), IRON_BLOCK("SOI"), COPPER_BLOCK("SOI"), GOLD_BLOCK("SOI"), REDSTONE_BLOCK("SOI"),
    LAPIS_BLOCK("SOI"), EMERALD_BLOCK("SOI"), NETHERITE_BLOCK("SOI"),
    // Fluids and blocks that are no items
    WATER("L"), LAVA("L"), BUBBLE_COLUMN("L"), FIRE(""), SOUL_FIRE(""), SWEET_BERRY_BUSH(""),
    POWDER_SNOW(""), NETHER_PORTAL(""), END_PORTAL(""), END_GATEWAY(""),
    // Items
    ARROW("I"), BOOK("I"), CLOCK("I"), COMPASS("I"), EMERALD("I"), ENDER_PEARL("I"), FILLED_MAP("I"),
    GOLD_INGOT("I"), GOLD_NUGGET("I"), GRAY_DYE("I"), IRON_SWORD("I"), ITEM_FRAME("I"), LAVA_BUCKET("I"),
    LIME_DYE("I"), NAME_TAG("I"), NETHER_STAR("I"), PAPER("I"), RECOVERY_COMPASS("I"), SPYGLASS("I"),
    WATER_BUCKET("I"), WHEAT_SEEDS("I"), WRITABLE_BOOK("I"), MAP("I"),
    // Common tools, weapons, armour, materials and foods
    WOODEN_PICKAXE("I"), STONE_PICKAXE("I"), IRON_PICKAXE("I"), GOLDEN_PICKAXE("I"), DIAMOND_PICKAXE("I"),
    NETHERITE_PICKAXE("I"), WOODEN_SWORD("I"), STONE_SWORD("I"), GOLDEN_SWORD("I"), DIAMOND_SWORD("I"),
    NETHERITE_SWORD("I"), IRON_AXE("I"), DIAMOND_AXE("I"), IRON_SHOVEL("I"), DIAMOND_SHOVEL("I"), IRON_HOE("I"),
    BOW("I"), CROSSBOW("I"), TRIDENT("I"), MACE("I"), SHIELD("I"), FISHING_ROD("I"), SHEARS("I"),
    FLINT_AND_STEEL("I"), BUCKET("I"), IRON_HELMET("I"), IRON_CHESTPLATE("I"), DIAMOND_HELMET("I"),
    DIAMOND_CHESTPLATE("I"), NETHERITE_CHESTPLATE("I"), ELYTRA("I"), TOTEM_OF_UNDYING("I"), SADDLE("I"),
    MINECART("I"), FIREWORK_ROCKET("I"), EXPERIENCE_BOTTLE("I"), ENDER_EYE("I"), SNOWBALL("I"), EGG("I"),
    DIAMOND("I"), IRON_INGOT("I"), COPPER_INGOT("I"), NETHERITE_INGOT("I"), COAL("I"), REDSTONE("I"),
    LAPIS_LAZULI("I"), QUARTZ("I"), STICK("I"), STRING("I"), FEATHER("I"), BONE("I"), SLIME_BALL("I"),
    BLAZE_ROD("I"), APPLE("I"), GOLDEN_APPLE("I"), ENCHANTED_GOLDEN_APPLE("I"), BREAD("I"), WHEAT("I"),
    CARROT("I"), GOLDEN_CARROT("I"), POTATO("I"), BAKED_POTATO("I"), COOKED_BEEF("I"), COOKED_PORKCHOP("I"),
    COOKED_CHICKEN("I"), COOKED_COD("I"), MELON_SLICE("I"), SWEET_BERRIES("I"), COOKIE("I"), PUMPKIN_PIE("I");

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
        // A null name gives null here; Bukkit rejects it with IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // Stripping and upper-casing come before the prefix check, so " Minecraft:stone " matches
        // here; Bukkit tests for the lower-case prefix on the raw text and strips nothing.
        String normal = name.strip().toUpperCase(Locale.ROOT);
        if (normal.startsWith("MINECRAFT:")) {
            normal = normal.substring("MINECRAFT:".length());
        }
        // Bukkit also removes every non-word character after this step, so "stone." matches there
        // but gives null here.
        normal = normal.replaceAll("\\s+", "_");
        try {
            return valueOf(normal);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
