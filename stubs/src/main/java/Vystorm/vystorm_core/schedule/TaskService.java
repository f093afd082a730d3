/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the task-group factory. */
package Vystorm.vystorm_core.schedule;

import org.bukkit.plugin.Plugin;

/** Creates task groups on the server scheduler. */
public final class TaskService {
    /** A new group of tasks owned by the plugin. */
    public TaskGroup of(Plugin owner, String name) {
        return new TaskGroup(owner, name);
    }
}
