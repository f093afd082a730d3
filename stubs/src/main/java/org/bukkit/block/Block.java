/* Stand-in of the Paper server API for running the plugin without a server: one block of a world. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    Block getRelative(int dx, int dy, int dz);
    /** The block's corner. */
    Location getLocation();
}
