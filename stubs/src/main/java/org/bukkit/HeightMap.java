/* Stand-in of the Paper server API for running the plugin without a server: height map kinds for highest-block lookups. */
package org.bukkit;

public enum HeightMap {
    /** Highest block that is not air. */
    WORLD_SURFACE,
    /** Highest solid block. */
    OCEAN_FLOOR,
    /** Highest solid or liquid block. */
    MOTION_BLOCKING,
    /** As MOTION_BLOCKING; the stand-in never generates leaves. */
    MOTION_BLOCKING_NO_LEAVES
}
