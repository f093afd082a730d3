/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one plugin's panels:
 * register, unregister and open (the panel, or its fallback for a client that cannot show panels). */
package Vystorm.vystorm_core.panel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The panels of one owning plugin; ids are addressed as {@code <plugin lower case>:<id>}. */
public final class Panels {
    final PanelService service;
    final Plugin owner;
    final Map<String, PanelSpec> specs = new LinkedHashMap<>();

    Panels(PanelService service, Plugin owner) {
        this.service = service;
        this.owner = owner;
    }

    String key(String id) { return owner.getName().toLowerCase(Locale.ROOT) + ":" + id; }

    /** Registers a panel; a second registration of the same id fails. */
    public void register(String id, PanelSpec spec) {
        if (specs.putIfAbsent(id, spec) != null) throw new IllegalStateException("Panel already registered: " + key(id));
    }

    /** Removes a panel and closes it for whoever has it open; an unknown id fails. */
    public void unregister(String id) {
        if (specs.remove(id) == null) throw new IllegalArgumentException("No panel registered: " + key(id));
        service.closeAll(this, id);
    }

    /** Opens the panel (argument "" for none) or its fallback; NONE for an unknown id or refused access. */
    public PanelOpenResult open(Player player, String id, String argument) {
        return reopen(player, id, argument, null);
    }

    /** The player's session of this panel (used by pickers returning to it). */
    public PanelSession session(Player player, String id) { return service.session(player, key(id)); }

    /**
     * Opens like {@link #open} after a picker returned with {@code result}: a panel shows the result first, a
     * context fallback gets it as {@link FallbackContext#result()}, a plain fallback shows it first.
     */
    public PanelOpenResult reopen(Player player, String id, String argument, Result result) {
        PanelSpec spec = specs.get(id);
        if (spec == null || !spec.access.test(player)) {
            PanelService.tell(player, result);
            return PanelOpenResult.NONE;
        }
        String arg = argument == null ? "" : argument;
        PanelSession session = session(player, id);
        if (service.canShowPanels(player)) {
            PanelService.tell(player, result);
            service.render(player, new PanelService.Open(this, id, arg, session));
            return PanelOpenResult.PANEL;
        }
        if (result != null) session.pending = result;
        if (spec.contextFallback != null) {
            spec.contextFallback.accept(player, new FallbackContext(this, player, id, arg, session));
            return PanelOpenResult.FALLBACK;
        }
        if (spec.fallback != null) {
            PanelService.tell(player, session.pending);
            session.pending = null;
            spec.fallback.accept(player);
            return PanelOpenResult.FALLBACK;
        }
        return PanelOpenResult.NONE;
    }
}
