/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the context of one placeholder request. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;

import org.bukkit.entity.Player;

/** The requesting player (may be null) and the arguments after the key. */
public record PlaceholderContext(Player player, List<String> args) {
    /** The index-th argument after the key, or null. */
    public String rest(int index) {
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }
}
