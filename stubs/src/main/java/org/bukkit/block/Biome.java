/* Stand-in of the Paper server API for running the plugin without a server: the few biomes the stand-in terrain and the example plugin's biome provider have. */
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, OCEAN, NETHER_WASTES, THE_END, THE_VOID, DESERT, FOREST;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
