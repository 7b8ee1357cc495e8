/*
 * Settings' view of the BungeeCord config.yml; missing keys give the caller's default.
 */
package de.quadalix.minecraft.bungee;

import de.quadalix.minecraft.core.ConfigSource;

import java.util.List;

import net.md_5.bungee.config.Configuration;

/** Liest die Einstellungen aus der config.yml des BungeeCord-Proxys. */
public final class BungeeConfig implements ConfigSource {

    private final Configuration config;

    public BungeeConfig(Configuration config) {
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
