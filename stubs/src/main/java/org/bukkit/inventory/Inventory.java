/* Stand-in of the Paper server API for running the plugin without a server: a fixed number of item slots. */
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    /** The item in the slot, or null when empty. */
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** A new array of getSize() entries, null for empty slots. */
    ItemStack[] getContents();
    /** Replaces all slots; a shorter array empties the rest, a longer one is refused. */
    void setContents(ItemStack[] items);
    InventoryHolder getHolder();
}
