/* Stand-in of the Paper server API for running the plugin without a server: an open view (top inventory over the player's own). */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

record SView(SPlayer player, Inventory top) implements InventoryView {
    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    public Component title() { return top instanceof SInventory s ? s.title : Component.empty(); }
}
