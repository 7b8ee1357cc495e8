// Stand-in for the Spigot/Paper server API: the base class of a plugin, given its data folder,
// description, logger and commands by the stand-in server in place of the real plugin loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();

    /** Called by the stand-in server once, before onEnable. */
    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
        for (String name : description.getCommands().keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand());
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** Copies the jar's config.yml into the data folder unless it is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try {
            InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml");
            try {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, file.toPath());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "config.yml nicht anlegbar: " + e);
        }
    }

    public void reloadConfig() {
        config = new FileConfiguration();
        try {
            config.load(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "config.yml nicht lesbar: " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
