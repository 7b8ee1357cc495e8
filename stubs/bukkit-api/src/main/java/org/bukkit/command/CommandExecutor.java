// Stand-in for the Spigot/Paper server API: the plugin's handler of its commands.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
