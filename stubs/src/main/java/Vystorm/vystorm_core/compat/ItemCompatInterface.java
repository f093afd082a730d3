/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the item codec. */
package Vystorm.vystorm_core.compat;

import org.bukkit.inventory.ItemStack;

/** Turns item arrays into bytes and back. */
public interface ItemCompatInterface {
    byte[] serialize(ItemStack[] items);

    /** The exact round trip of {@link #serialize}. */
    ItemStack[] deserialize(byte[] data);
}
