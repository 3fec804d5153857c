// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public void cancel() {
        // Does nothing when the runnable was never scheduled, while Bukkit's cancel throws
        // IllegalStateException in that case.
        if (task != null) task.cancel();
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) { return start(Bukkit.getScheduler().schedule(plugin, this, delay, -1)); }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return start(Bukkit.getScheduler().schedule(plugin, this, delay, Math.max(1, period)));
    }

    private BukkitTask start(BukkitTask t) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = t;
        return t;
    }
}
