/* Stand-in of the Paper server API for running the plugin without a server: a player's 41 slots (36 main, 4 armour, off hand). */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    /** The held item; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();
}
