/*
 * Persists, per server name, the number of the ticket currently open for an outage together with
 * the outage start in milliseconds, stored as the value "number;start" in a properties file. The
 * file is loaded once in the constructor, every change rewrites it completely, and all accessors
 * synchronize on the instance, so the in-memory map is the shared state.
 */
package de.quadalix.minecraft.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Merkt sich auf der Platte, welches QuadaLix-Ticket pro Server offen ist.
 * Datei: Servername = Ticketnummer;Beginn.
 */
public final class OpenTickets {

    private final File file;
    private final Properties props = new Properties();

    public OpenTickets(File file) {
        this.file = file;
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException ignore) {
                // Drops anything loaded before the read failed, so the instance starts empty
                // rather than with a partial state.
                props.clear();
            }
        }
    }

    /** Ticketnummer des offenen Tickets, oder null, wenn keines offen ist. */
    public synchronized String get(String server) {
        String v = props.getProperty(server);
        if (v == null) {
            return null;
        }
        // Example: "42;5000" yields "42"; a value without a semicolon is returned whole.
        int i = v.indexOf(';');
        return i < 0 ? v : v.substring(0, i);
    }

    /** Beginn der gemeldeten Unterbrechung (Millisekunden), 0 wenn unbekannt. */
    public synchronized long since(String server) {
        String v = props.getProperty(server);
        // With no stored value or no semicolon the start is unknown and 0 is returned; "42;5000"
        // yields 5000.
        int i = v == null ? -1 : v.indexOf(';');
        if (i < 0) {
            return 0;
        }
        try {
            return Long.parseLong(v.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized void put(String server, String number, long sinceMillis) {
        // Replaces any earlier entry for the server; a number containing ';' would be cut at that
        // point by get().
        props.setProperty(server, number + ';' + sinceMillis);
        save();
    }

    public synchronized void remove(String server) {
        // Saves only when an entry really existed, so repeated removals do not rewrite the file.
        if (props.remove(server) != null) {
            save();
        }
    }

    private void save() {
        try {
            File dir = file.getParentFile();
            // If the directory cannot be created, saving is skipped silently and the change exists
            // only in memory.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                props.store(out, "QuadaLix-Minecraft: offene Ausfall-Tickets (Server = Ticketnummer;Beginn)");
            } finally {
                out.close();
            }
        } catch (IOException ignore) {
            // Fehler beim Speichern werden übergangen; der Stand bleibt im Speicher.
        }
    }
}
