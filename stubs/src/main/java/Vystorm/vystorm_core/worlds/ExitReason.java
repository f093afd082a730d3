/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): why a visit ends. */
package Vystorm.vystorm_core.worlds;

/** Why a visit ended. */
public enum ExitReason {
    /** The player asked to leave. */
    COMMAND,
    /** The owning plugin ended it (e.g. a timeout, or the world was released). */
    PLUGIN,
    /** The player quit the server. */
    QUIT
}
