/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the outcome of entering a visit. */
package Vystorm.vystorm_core.worlds;

/** Whether a visit began, and why not. */
public record VisitResult(boolean ok, String reason) {
}
