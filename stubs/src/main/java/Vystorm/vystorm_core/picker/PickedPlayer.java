/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one player chosen
 * (or offered) in a player picker. */
package Vystorm.vystorm_core.picker;

/** A candidate or chosen player by name, and whether that player is online. */
public record PickedPlayer(String name, boolean online) { }
