/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): event pipeline stages. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

/** Stages of the shared event pipeline, in order: PROTECT (may cancel) before ADJUST (may rewrite). */
public enum EventStage {
    PROTECT(EventPriority.LOW),
    ADJUST(EventPriority.NORMAL);

    final EventPriority priority;

    EventStage(EventPriority priority) {
        this.priority = priority;
    }
}
