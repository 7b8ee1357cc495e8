/*
 * Read-only access to a flat configuration addressed by dotted paths, with caller-supplied
 * defaults for the scalar values; Settings reads all of its options through it.
 */
package de.quadalix.minecraft.core;

import java.util.List;

/** Abstraktion einer flachen Konfiguration mit Punkt-Pfaden (z. B. "quadalix.url"). */
public interface ConfigSource {
    String getString(String path, String def);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    /** Stringliste unter dem angegebenen Pfad. */
    List<String> getStringList(String path);
}
