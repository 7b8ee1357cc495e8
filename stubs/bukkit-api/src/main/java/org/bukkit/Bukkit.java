// Stand-in for the Spigot/Paper server API: the static access to the running server.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static int getPort() {
        return server.getPort();
    }
}
