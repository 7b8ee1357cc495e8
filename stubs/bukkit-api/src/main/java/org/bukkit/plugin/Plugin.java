// Stand-in for the Spigot/Paper server API: a plugin as the server sees it.
package org.bukkit.plugin;

public interface Plugin {
    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
