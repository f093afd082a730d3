/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): what a world pick
 * selects. */
package Vystorm.vystorm_core.picker;

/** POSITION: an exact spot with rotation; BLOCK: a block. */
public enum PickKind { POSITION, BLOCK }
