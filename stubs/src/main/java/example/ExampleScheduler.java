/* Stand-in for a Bukkit server's scheduler, part of the example server. */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks may be scheduled from any thread; they run on the thread that calls tick. */
final class ExampleScheduler implements BukkitScheduler {
    private final Queue<Task> scheduled = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0L, 0L); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A delay under one tick becomes one, and a period of zero or less makes the task run
        // once, as tick shows, whereas Bukkit servers turn a timer's zero period into one tick and
        // repeat the task.
        Task next = new Task(plugin, task, currentTick + Math.max(1L, delay), period);
        scheduled.add(next);
        return next;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        scheduled.forEach(task -> task.cancelled |= task.plugin == plugin);
        tasks.forEach(task -> task.cancelled |= task.plugin == plugin);
    }

    /** Runs each task that is due; a task with no period runs once. */
    void tick() {
        currentTick++;
        for (Task next; (next = scheduled.poll()) != null; ) tasks.add(next);
        for (Task task : List.copyOf(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException error) {
                    Logger.getLogger("Server").log(Level.WARNING, "예약 작업이 실패했습니다.", error);
                }
                if (task.period > 0) task.due += task.period; else task.cancelled = true;
            }
            if (task.cancelled) tasks.remove(task);
        }
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }
}
