// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A tick scheduler: tasks run when the console advances the clock with "tick". */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period) {
            this.plugin = plugin; this.body = body; this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelled = true; }
    }

    private int nextId = 1;
    private long currentTick;
    private final List<Task> tasks = new ArrayList<>();

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 repeats every tick here, while Bukkit turns a period of 0 into 1 and
        // runs a task with a period of -1 or less only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task t = new Task(plugin, body, delay, period);
        tasks.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
    }

    /** Advances the clock one tick at a time, running what falls due in the order it was scheduled. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            List<Task> due = new ArrayList<>();
            for (Task t : tasks) if (!t.cancelled && t.due <= currentTick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
            for (Task t : due) {
                if (t.cancelled) continue;
                if (t.period > 0) t.due = currentTick + t.period; else t.cancelled = true;
                try {
                    t.body.run();
                } catch (RuntimeException e) {
                    Bukkit.getServer().error("Task " + t.id + " of " + t.plugin.getName() + " failed", e);
                }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }
}
