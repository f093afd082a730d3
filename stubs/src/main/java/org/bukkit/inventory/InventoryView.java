/* Stand-in of the Paper server API for running the plugin without a server: what a player has open (a top and their own inventory). */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
}
