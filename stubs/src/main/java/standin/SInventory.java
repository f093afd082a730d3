/* Stand-in of the Paper server API for running the plugin without a server: an inventory with its holder and title (chests, ender chests, player inventories). */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class SInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    SInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        // The caller's own stack object is kept, so later changes to it show up in the inventory;
        // the server stores a copy instead.
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override public ItemStack[] getContents() { return items.clone(); }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override public InventoryHolder getHolder() { return holder; }

    /** A player's inventory: 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand. */
    static final class Player extends SInventory implements PlayerInventory {
        private int held;

        Player(InventoryHolder holder) {
            super(holder, 41, Component.text("Inventory"));
        }

        @Override public int getHeldItemSlot() { return held; }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            }
            held = slot;
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(held);
            return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
        }

    }
}
