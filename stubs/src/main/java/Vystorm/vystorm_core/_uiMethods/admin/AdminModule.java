/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): an admin module. */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

/**
 * A plugin's entry in {@code /vadmin}: its root command, the permission, the command that opens the
 * module, and its actions.
 */
public record AdminModule(String id, String labelRef, String pluginName, String command, String permission,
                          String openCommand, List<AdminAction> actions) {
}
