/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): where a player
 * picker takes its candidates from. */
package Vystorm.vystorm_core.picker;

/** ONLINE: every online player; NEARBY: players within 32 blocks of the viewer; SEARCH: any typed name. */
public enum PlayerSource { ONLINE, NEARBY, SEARCH }
