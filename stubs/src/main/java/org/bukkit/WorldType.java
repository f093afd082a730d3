/* Stand-in of the Paper server API for running the plugin without a server: world generation types. */
package org.bukkit;

public enum WorldType { NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED }
