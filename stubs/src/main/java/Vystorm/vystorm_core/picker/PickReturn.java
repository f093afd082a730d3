/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): where a picker opened
 * from a chest goes back to, with the pick's result. */
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.FallbackContext;

import org.bukkit.plugin.Plugin;

/** The fallback context that opened the picker, or a plugin's panel with an argument. */
public final class PickReturn {
    final FallbackContext context;
    final Plugin owner;
    final String panelId;
    final String arg;

    private PickReturn(FallbackContext context, Plugin owner, String panelId, String arg) {
        this.context = context;
        this.owner = owner;
        this.panelId = panelId;
        this.arg = arg;
    }

    /** Back to that fallback, whose result() then holds the pick's result. */
    public static PickReturn panel(FallbackContext context) { return new PickReturn(context, null, null, null); }

    /** Back to the owner's panel (or its fallback), opened with the argument. */
    public static PickReturn panel(Plugin owner, String panelId, String arg) { return new PickReturn(null, owner, panelId, arg); }
}
