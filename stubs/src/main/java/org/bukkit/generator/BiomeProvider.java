/* Stand-in of the Paper server API for running the plugin without a server: a plugin's biome source (kept with the world, not consulted). */
package org.bukkit.generator;

public abstract class BiomeProvider {
}
