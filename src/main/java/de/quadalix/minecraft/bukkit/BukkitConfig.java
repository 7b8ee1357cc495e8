/*
 * Settings' view of the Spigot/Paper config.yml; missing keys give the caller's default.
 */
package de.quadalix.minecraft.bukkit;

import de.quadalix.minecraft.core.ConfigSource;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/** Liest die Einstellungen aus der config.yml von Spigot/Paper. */
final class BukkitConfig implements ConfigSource {

    private final FileConfiguration config;

    BukkitConfig(FileConfiguration config) {
        this.config = config;
    }

    @Override
    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    @Override
    public int getInt(String path, int def) {
        return config.getInt(path, def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }

    @Override
    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }
}
