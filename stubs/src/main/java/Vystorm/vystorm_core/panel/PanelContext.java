/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): what a panel renderer
 * gets: the viewer, the open argument, the session and the owning plugin's texts. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.lang.Lang;

import org.bukkit.entity.Player;

/** The argument of a panel renderer. */
public final class PanelContext {
    private final Panels panels;
    private final Player player;
    private final String arg;
    private final PanelSession session;

    PanelContext(Panels panels, Player player, String arg, PanelSession session) {
        this.panels = panels;
        this.player = player;
        this.arg = arg;
        this.session = session;
    }

    public Player player() { return player; }
    /** The argument given to open; "" when none. */
    public String arg() { return arg; }
    public PanelSession session() { return session; }

    /** The owning plugin's text for the viewer (Lang.plain); the key itself when the plugin has no Lang. */
    public String text(String key, Object... placeholders) {
        Lang lang = panels.service.core.lang().of(panels.owner);
        return lang == null ? key : lang.plain(player, key, placeholders);
    }
}
