/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): what a chest fallback
 * gets instead of a panel: the argument, the panel's session and a picker result to show once. */
package Vystorm.vystorm_core.panel;

import java.util.Optional;

import org.bukkit.entity.Player;

/** The argument of a spec's contextFallback. */
public final class FallbackContext {
    private final Panels panels;
    private final Player player;
    private final String id;
    private final String arg;
    private final PanelSession session;

    FallbackContext(Panels panels, Player player, String id, String arg, PanelSession session) {
        this.panels = panels;
        this.player = player;
        this.id = id;
        this.arg = arg;
        this.session = session;
    }

    public String arg() { return arg; }
    public PanelSession session() { return session; }
    /** The result of a picker that returned here and has not been shown yet. */
    public Optional<Result> result() { return Optional.ofNullable(session.pending); }
    public void resultShown() { session.pending = null; }

    /** Opens this panel again for the player (its fallback for a client without panels) with a picker result. */
    public void reopen(Result result) { panels.reopen(player, id, arg, result); }
}
