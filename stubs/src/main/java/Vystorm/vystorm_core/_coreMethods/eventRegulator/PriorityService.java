/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the event priority service. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.plugin.Plugin;

/** Gives access to the staged event pipeline. */
public final class PriorityService {
    private final EventStages stages;

    public PriorityService(Plugin core) {
        this.stages = new EventStages(core);
    }

    public EventStages stages() {
        return stages;
    }
}
