package at.pelnolin.vystormworlds;

import org.bukkit.Material;

/**
 * Finds somewhere a player will not die instantly. Pure coordinate math behind a tiny block
 * interface, so the rules do not depend on a running server.
 */
final class SafeSpot {

    enum Kind { FREE, SOLID, DANGER, LIQUID }

    @FunctionalInterface
    interface Blocks {
        Kind at(int x, int y, int z);
    }

    record Spot(int x, int y, int z) {}

    private SafeSpot() {}

    /** Solid ground and two body-high air blocks. */
    static boolean safe(Blocks blocks, int x, int y, int z) {
        return blocks.at(x, y - 1, z) == Kind.SOLID
                && blocks.at(x, y, z) == Kind.FREE
                && blocks.at(x, y + 1, z) == Kind.FREE;
    }

    /**
     * Searches square rings of columns outward from the target, ring 0 being the target column
     * itself, and returns the first safe spot found. Null when no column within radius has one.
     */
    static Spot find(Blocks blocks, int x, int y, int z, int radius, int vertical, int minY, int maxY) {
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring's border is new, because smaller rings already tried the inner
                    // columns. Ring 2 checks 16 of its 25 columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    Spot spot = column(blocks, x + dx, y, z + dz, vertical, minY, maxY);
                    if (spot != null) {
                        return spot;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the column outward from the requested level, up to {@code vertical} blocks,
     * trying above before below at each distance.
     */
    private static Spot column(Blocks blocks, int x, int y, int z, int vertical, int minY, int maxY) {
        for (int distance = 0; distance <= vertical; distance++) {
            int up = y + distance;
            int down = y - distance;
            // up > minY keeps the ground block at or above minY, and up + 1 <= maxY keeps the head
            // block within maxY.
            if (up > minY && up + 1 <= maxY && safe(blocks, x, up, z)) {
                return new Spot(x, up, z);
            }
            if (distance > 0 && down > minY && down + 1 <= maxY && safe(blocks, x, down, z)) {
                return new Spot(x, down, z);
            }
        }
        return null;
    }

    static Kind classify(Material type) {
        if (type == null) {
            return Kind.DANGER;
        }
        return switch (type) {
            case LAVA, FIRE, SOUL_FIRE, MAGMA_BLOCK, CACTUS, CAMPFIRE, SOUL_CAMPFIRE,
                 SWEET_BERRY_BUSH, WITHER_ROSE, POWDER_SNOW, POINTED_DRIPSTONE,
                 NETHER_PORTAL, END_PORTAL, END_GATEWAY, COBWEB -> Kind.DANGER;
            case WATER, BUBBLE_COLUMN -> Kind.LIQUID;
            default -> type.isAir() ? Kind.FREE : type.isSolid() || type.isOccluding() ? Kind.SOLID : Kind.FREE;
        };
    }
}
