/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the static entry point. */
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

/** Static access to the running core and the capabilities it offers. */
public final class CoreApi {
    /** Capabilities this replacement really provides. */
    private static final Set<String> CAPABILITIES =
            Set.of("placeholder-rankings", "player-picker", "world-pick", "panel-fallback-context");

    private CoreApi() { }

    /** The live API while the core plugin is enabled, otherwise empty. */
    public static Optional<API> api() {
        CorePlugin core = CorePlugin.live;
        return core != null && core.isEnabled() ? Optional.of(core) : Optional.empty();
    }

    /** True for a capability this core supports while it is enabled. */
    public static boolean has(String capability) {
        return api().isPresent() && CAPABILITIES.contains(capability);
    }
}
