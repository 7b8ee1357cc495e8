// Stand-in for the Spigot/Paper server API: the server behind Bukkit's static methods.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    int getPort();

    BukkitScheduler getScheduler();
}
