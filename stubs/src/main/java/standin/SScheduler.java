/*
 * Stand-in of the Paper server API for running the plugin without a server: the scheduler.
 * Main-thread tasks run in the tick they are due, in the order they were submitted; async
 * tasks run on worker threads and are counted while in flight so a test tick can wait for them.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class SScheduler implements BukkitScheduler {
    private final List<Task> queue = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger inFlight = new AtomicInteger();
    private long tick;
    private int ids;

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long due, long period) {
            this.id = ++ids;
            this.owner = owner;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (SScheduler.this) {
                queue.remove(this);
            }
        }

        void run() {
            try {
                body.run();
            } catch (Throwable failure) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getName() + " generated an exception while executing task " + id, failure);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, while this stub throws
            // IllegalStateException, so code that catches the Bukkit type will not catch this.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task scheduled = new Task(plugin, task, tick + Math.max(1, delay), period);
        queue.add(scheduled);
        return scheduled;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 and the task repeats every tick, unlike Bukkit, which runs a
        // task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task scheduled;
        synchronized (this) {
            scheduled = new Task(plugin, task, tick, 0);
        }
        inFlight.incrementAndGet();
        workers.execute(() -> {
            try {
                if (!scheduled.cancelled) {
                    scheduled.run();
                }
            } finally {
                inFlight.decrementAndGet();
            }
        });
        return scheduled;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        new ArrayList<>(queue).stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }

    /** One tick: runs the tasks now due, in submission order; repeating ones are queued again. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = queue.stream().filter(t -> t.due <= tick).sorted(Comparator.comparingInt(t -> t.id)).toList();
            queue.removeIf(t -> t.due <= tick && t.period == 0);
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            synchronized (this) {
                task.due = tick + task.period;
            }
        }
    }

    /** Waits (at most the timeout) until no async task is running. */
    void awaitAsync(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (inFlight.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
    }

    void shutdown() throws InterruptedException {
        workers.shutdown();
        workers.awaitTermination(10, TimeUnit.SECONDS);
    }
}
