/* Stand-in of the Paper server API for running the plugin without a server: a player clicked a slot of an open view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /** Raw slots below the top inventory's size are in the top inventory, the rest in the player's. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ClickType getClick() { return click; }

    public Inventory getClickedInventory() {
        int top = view.getTopInventory().getSize();
        return rawSlot < 0 ? null : rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
    }

    /** The slot index within the clicked inventory (player inventory: rows 9..35, then hotbar 0..8). */
    public int getSlot() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < top) {
            return rawSlot;
        }
        int bottom = rawSlot - top;
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }
}
