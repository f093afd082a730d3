/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the placeholder registry. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Optional;

import org.bukkit.plugin.Plugin;

/** Placeholder namespaces, each owned by one plugin. */
public interface PlaceholderInterface {
    /** The plugin's namespace, created on first call and returned again afterwards. */
    PlaceholderNamespace register(Plugin owner, String namespace);

    /** An existing namespace, without creating it. */
    Optional<PlaceholderNamespace> namespace(String namespace);
}
