/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a group of scheduled tasks. */
package Vystorm.vystorm_core.schedule;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks of one plugin on the Bukkit scheduler: {@code later}, {@code timer} and {@code now} run on the
 * main thread, {@code async} off it. {@link #close()} cancels every pending task but lets async work handed in
 * before it run to its end; calls after it do nothing.
 */
public final class TaskGroup {
    private final Plugin owner;
    private final String name;
    private final Set<BukkitTask> pending = new HashSet<>();
    private volatile boolean closed;

    TaskGroup(Plugin owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /** Runs once on the main thread after the delay. */
    public void later(long delayTicks, Runnable task) {
        schedule(task, true, r -> scheduler().runTaskLater(owner, r, Math.max(1, delayTicks)), false);
    }

    /** Runs repeatedly on the main thread. */
    public void timer(long delayTicks, long periodTicks, Runnable task) {
        schedule(task, false, r -> scheduler().runTaskTimer(owner, r, Math.max(1, delayTicks), Math.max(1, periodTicks)), false);
    }

    /** Runs off the main thread; work handed in before {@link #close()} still runs to its end. */
    public void async(Runnable task) {
        schedule(task, true, r -> scheduler().runTaskAsynchronously(owner, r), true);
    }

    /** Runs on the main thread at the next tick; safe from any thread. */
    public void now(Runnable task) {
        schedule(task, true, r -> scheduler().runTask(owner, r), false);
    }

    /** Cancels every pending or repeating task of the group; async work already handed in still runs. */
    public synchronized void close() {
        closed = true;
        pending.forEach(BukkitTask::cancel);
        pending.clear();
    }

    private BukkitScheduler scheduler() {
        return owner.getServer().getScheduler();
    }

    private synchronized void schedule(Runnable task, boolean once, Function<Runnable, BukkitTask> how, boolean keep) {
        if (closed) {
            return;
        }
        BukkitTask[] self = new BukkitTask[1];
        self[0] = how.apply(() -> {
            if (once) {
                synchronized (this) {
                    pending.remove(self[0]);
                }
            }
            if (closed && !keep) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException | LinkageError failure) {
                owner.getLogger().log(Level.SEVERE, "Task of group '" + name + "' failed", failure);
            }
        });
        if (!keep) {
            pending.add(self[0]);
        }
    }
}
