/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the config editor registry. */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

/** Registers a plugin's config file with the editor ({@code /vadmin config <Plugin>}). */
public interface ConfigEditorInterface {
    void label(Plugin owner, String path, String labelRef, String descriptionRef);

    /** Marks a boolean path as a feature switch. */
    void feature(Plugin owner, String path, String labelRef, String descriptionRef);

    void activation(Plugin owner, String path, SettingPolicy.Activation activation);
}
