/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): server compatibility wrappers. */
package Vystorm.vystorm_core.compat;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Wrappers over server API that differs between server versions. */
public interface CompatInterface {
    PlatformCompatInterface platform();

    ItemCompatInterface items();

    Inventories inventory();

    Worlds world();

    ServerInfo server();

    /** Inventory views. */
    interface Inventories {
        /** The top inventory of an open view. */
        Inventory top(InventoryView view);
    }

    /** World creation and inspection. */
    interface Worlds {
        /** A creator for a world with that dimension key. */
        WorldCreator worldCreator(NamespacedKey key);

        /** The biome at that spot (a Keyed value). */
        Object computedBiome(World world, int x, int y, int z);
    }

    /** Server registries. */
    interface ServerInfo {
        /** The first of the names that this server knows as an attribute. */
        Attribute attribute(String... names);
    }
}
