// Stand-in for the Paper server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static class Task {
        Runnable runnable;
        long due;
        long period;
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable runnable) { runTaskTimer(plugin, runnable, 1, 0); }
    public void runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) { runTaskTimer(plugin, runnable, delay, 0); }

    public void runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task();
        task.runnable = runnable;
        task.due = currentTick + Math.max(delay, 1);
        task.period = period;
        tasks.add(task);
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > currentTick) continue;
            // A period of zero or less makes the task run once here, while the server runs a timer
            // with period zero every tick.
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
            task.runnable.run();
        }
    }
}
