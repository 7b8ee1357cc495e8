// Stand-in for the Spigot/Paper server API: a command that the server hands what was typed.
package org.bukkit.command;

public abstract class Command {

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
