/* Stand-in of the Paper server API for running the plugin without a server: the few biomes the stand-in terrain has. */
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, OCEAN, NETHER_WASTES, THE_END, THE_VOID;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
