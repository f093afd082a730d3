/* Stand-in of the Paper server API for running the plugin without a server: an item's name, lore and glint. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    Component displayName();
    void displayName(Component name);
    boolean hasDisplayName();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean hasLore();
    Boolean getEnchantmentGlintOverride();
    void setEnchantmentGlintOverride(Boolean override);
    ItemMeta clone();
}
