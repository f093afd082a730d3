/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the argument of every
 * click, change, submit, select, tab and paging handler. */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** One action of a player on an open panel; refresh and closeAndThen take effect when the handler returns. */
public final class PanelAction {
    private final PanelService service;
    private final Player player;
    final PanelService.Open open;
    boolean refresh;
    Consumer<Player> next;
    boolean done;

    PanelAction(PanelService service, Player player, PanelService.Open open) {
        this.service = service;
        this.player = player;
        this.open = open;
    }

    public Player player() { return player; }
    public PanelSession session() { return open.session; }

    /** Re-renders the panel after the handler returns (at once when called later, e.g. by a picker). */
    public void refresh() {
        refresh = true;
        if (done) service.finish(this);
    }

    /** Closes the panel, then runs {@code next} with the player on the main thread. */
    public void closeAndThen(Consumer<Player> next) {
        this.next = next;
        if (done) service.finish(this);
    }
}
