/*
 * Looks up the VystormControl plugin and, when it is enabled, opens its gamerules panel for a
 * player with a world name as context. available and open both turn a missing plugin or a runtime
 * failure into false rather than an exception, so callers can fall back to their own handling.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.panel.PanelOpenResult;

import org.bukkit.entity.Player;

/**
 * Link to Vystorm Control: Worlds opens Control's published gamerules panel and owns no GUI
 * for it. Failures are caught so the caller can fall back.
 */
final class ControlLink {

    static final String PLUGIN = "VystormControl";
    static final String PANEL = "gamerules";
    /** The panel's full id. */
    static final String ID = PLUGIN.toLowerCase(java.util.Locale.ROOT) + ":" + PANEL;

    private ControlLink() {}

    /** Control, when installed and enabled. */
    static org.bukkit.plugin.Plugin control(FullMode plugin) {
        org.bukkit.plugin.Plugin control = plugin.owner().getServer()
                .getPluginManager().getPlugin(PLUGIN);
        return control != null && control.isEnabled() ? control : null;
    }

    /** Whether the published panel is reachable. */
    static boolean available(FullMode plugin) {
        try {
            return control(plugin) != null;
        } catch (RuntimeException none) {
            return false;
        }
    }

    /** Open the published panel with the given world as context; false when it did not open. */
    static boolean open(FullMode plugin, Player player, String world) {
        org.bukkit.plugin.Plugin control = control(plugin);
        if (control == null) return false;
        try {
            // A NONE result counts as not opened, just like a thrown failure.
            return plugin.core().gui().panels().of(control).open(player, PANEL, world)
                    != PanelOpenResult.NONE;
        } catch (RuntimeException failure) {
            plugin.owner().getLogger().fine("Vystorm Control's " + ID + " did not open: " + failure);
            return false;
        }
    }
}
