/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): how a setting change takes effect. */
package Vystorm.vystorm_core._uiMethods.settings;

/** Policies of config settings. */
public final class SettingPolicy {
    private SettingPolicy() { }

    /** When a changed value takes effect. */
    public enum Activation {
        /** Applied when the plugin reloads its config (the editor triggers that reload after saving). */
        RELOAD
    }
}
