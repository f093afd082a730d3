/* Stand-in of the Paper server API for running the plugin without a server: runs tasks on the main thread in ticks, or on worker threads. Thread-safe. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the main thread in the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    /** Runs on the main thread after the delay in ticks (at least one). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    /** Runs on the main thread after the delay, then every period ticks until cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    /** Runs on a worker thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    void cancelTasks(Plugin plugin);
}
