/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): an admin action. */
package Vystorm.vystorm_core._uiMethods.admin;

/**
 * One action of a module: it runs {@code /<module command> <subcommand> [argument]}; {@code changes} marks
 * actions that change server state.
 */
public record AdminAction(String id, String labelRef, String permission, String subcommand, String argumentName,
                          String argumentExample, boolean changes) {
}
