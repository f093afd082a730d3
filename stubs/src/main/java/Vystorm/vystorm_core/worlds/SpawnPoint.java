/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a spawn position. */
package Vystorm.vystorm_core.worlds;

/** A position and view direction inside a managed world. */
public record SpawnPoint(double x, double y, double z, float yaw, float pitch) {
}
