/* Stand-in of the Paper server API for running the plugin without a server: the owner of an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
