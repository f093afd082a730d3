/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): world lookup by key. */
package Vystorm.vystorm_core.compat;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

/** Static world helpers. */
public final class WorldCompat {
    private WorldCompat() { }

    /** The loaded world with that key, or null. */
    public static World getWorld(NamespacedKey key) {
        for (World world : Bukkit.getWorlds()) {
            if (world.getKey().equals(key)) {
                return world;
            }
        }
        return null;
    }
}
