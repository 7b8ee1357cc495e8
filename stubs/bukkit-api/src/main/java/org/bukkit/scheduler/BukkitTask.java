// Stand-in for the Spigot/Paper server API: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
