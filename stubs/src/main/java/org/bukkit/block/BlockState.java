/* Stand-in of the Paper server API for running the plugin without a server: a tile entity's state (the stand-in has none). */
package org.bukkit.block;

public interface BlockState {
}
