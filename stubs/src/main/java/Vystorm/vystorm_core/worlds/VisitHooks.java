/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): callbacks of a visit. */
package Vystorm.vystorm_core.worlds;

import org.bukkit.entity.Player;

/** Called when a player has arrived in a visit world and on every exit path. */
public interface VisitHooks {
    default void arrived(Player player, Visit visit) {
    }

    default void leaving(Player player, Visit visit, ExitReason reason) {
    }
}
