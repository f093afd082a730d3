/* Stand-in of the Paper server API for running the plugin without a server: a loaded chunk. */
package org.bukkit;

import org.bukkit.block.BlockState;

public interface Chunk {
    BlockState[] getTileEntities();
}
