/* Stand-in of the Paper server API for running the plugin without a server: an item's meta (display name, lore, glint override). */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds an item's display name, lore and glint override, copying the lore list whenever it is set,
 * read through lore() or cloned, so no caller shares it; equality and hashing compare all three
 * fields.
 */
public final class SItemMeta implements ItemMeta {
    private Component name;
    private List<Component> lore;
    private Boolean glint;

    @Override public Component displayName() { return name; }
    @Override public void displayName(Component value) { name = value; }
    @Override public boolean hasDisplayName() { return name != null; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> value) { lore = value == null ? null : new ArrayList<>(value); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public Boolean getEnchantmentGlintOverride() { return glint; }
    @Override public void setEnchantmentGlintOverride(Boolean value) { glint = value; }

    @Override
    public SItemMeta clone() {
        SItemMeta copy = new SItemMeta();
        copy.name = name;
        copy.lore(lore);
        copy.glint = glint;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SItemMeta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && Objects.equals(glint, m.glint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, glint);
    }

    @Override
    public String toString() {
        return "meta{name=" + Host.plain(name) + ",lore=" + (lore == null ? null : lore.stream().map(Host::plain).toList()) + ",glint=" + glint + "}";
    }
}
