/* Stand-in of the Paper server API for running the plugin without a server: a scheduled task. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
