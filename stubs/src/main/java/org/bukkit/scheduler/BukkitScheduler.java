// Stand-in for the Bukkit API (no registry here serves it): the tasks that run on server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    void schedule(BukkitRunnable task, long delay) {
        task.nextTick = currentTick + Math.max(1, delay);
        tasks.add(task);
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitRunnable task : tasks) if (task.plugin == plugin) task.cancel();
    }

    /** Host side: one server tick runs each task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextTick > currentTick) continue;
            task.run();
            task.nextTick += task.period;
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
