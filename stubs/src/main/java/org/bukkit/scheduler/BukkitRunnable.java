// Stand-in for the Bukkit API (no registry here serves it): a task that the scheduler runs on server ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    JavaPlugin plugin;
    long nextTick;
    long period;
    boolean cancelled;

    /** Runs the task after delay ticks, then every period ticks until it is cancelled. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.plugin = plugin;
        this.period = Math.max(1, period);
        Bukkit.getScheduler().schedule(this, delay);
    }

    public void cancel() {
        cancelled = true;
    }
}
