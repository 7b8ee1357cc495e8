/*
 * Records in a small properties file whether the process is running and when it last gave a sign
 * of life, so the next start can tell an orderly shutdown from an abrupt end. A run calls start
 * once, then beat periodically, and markClean on orderly shutdown. readPrevious has to be called
 * before start, because start overwrites the flags that readPrevious evaluates. Every write
 * replaces the whole file through a temporary sibling file, and startedAt, kept only in memory, is
 * repeated in each write.
 */
package de.quadalix.minecraft.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Das Lebenszeichen: eine kleine Datei, die ein Backend regelmäßig aktualisiert.
 * Beim Start wird sie gelesen, um zu erkennen, ob der letzte Lauf sauber endete
 * - also Herunterfahren statt Absturz. Enthält nur Zeitwerte,
 * kein Geheimnis.
 *
 * <p>Geschrieben wird erst in eine Temp-Datei, die dann die eigentliche Datei
 * ersetzt; Lesen verträgt eine fehlende oder beschädigte Datei.
 */
public final class HeartbeatFile {

    /** Ergebnis der Prüfung des Vor-Starts. */
    public static final class Previous {
        /** Es gab überhaupt eine Datei, also schon mindestens einen Lauf. */
        public final boolean existed;
        /** Der letzte Lauf wurde sauber beendet. */
        public final boolean clean;
        /** Zeitpunkt des letzten Lebenszeichens (0, wenn unbekannt). */
        public final long lastBeat;

        Previous(boolean existed, boolean clean, long lastBeat) {
            this.existed = existed;
            this.clean = clean;
            this.lastBeat = lastBeat;
        }

        /** Der letzte Lauf ist unsauber beendet worden. */
        public boolean crashed() {
            // Example: a file written by start or beat has running=true and clean=false, so after
            // a crash existed is true, clean is false and this returns true.
            return existed && !clean;
        }
    }

    private final File file;
    private long startedAt;

    public HeartbeatFile(File file) {
        this.file = file;
    }

    /** Prüft, wie der letzte Lauf endete. Fehlt die Datei, ist es der Erststart. */
    public Previous readPrevious() {
        // No file means a first start: existed is false, so crashed() returns false.
        if (!file.isFile()) return new Previous(false, true, 0L);
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            // Unlesbar oder beschädigt (etwa ein kaputtes Unicode-Escape): kein Neustart melden,
            // sondern normal weitermachen.
            return new Previous(false, true, 0L);
        }
        // Ohne Kennzeichen "running=true" gilt eine Datei als sauber beendet.
        boolean clean = "true".equals(p.getProperty("clean"))
                || !"true".equals(p.getProperty("running"));
        // A missing or non-numeric lastBeat falls back to 0, which the field documents as unknown.
        long last = 0;
        try {
            last = Long.parseLong(p.getProperty("lastBeat", "0"));
        } catch (NumberFormatException ignore) {
        }
        // clean is true if the file says clean=true or does not say running=true. start and beat
        // write running=true, clean=false, which reads as a crash, while markClean writes
        // running=false, clean=true. A file lacking both keys also counts as clean.
        return new Previous(true, clean, last);
    }

    /** Markiert den Start; setzt das Kennzeichen "läuft". */
    public void start(long nowMillis) throws IOException {
        // startedAt lives only in memory and is written again by every later beat and markClean;
        // any write before start stores 0.
        startedAt = nowMillis;
        write(true, false, nowMillis);
    }

    /** Aktualisiert das Lebenszeichen. */
    public void beat(long nowMillis) throws IOException {
        write(true, false, nowMillis);
    }

    /** Markiert das Herunterfahren als sauber. */
    public void markClean(long nowMillis) throws IOException {
        // running=false together with clean=true is the combination readPrevious treats as an
        // orderly end; lastBeat becomes the shutdown time.
        write(false, true, nowMillis);
    }

    private void write(boolean running, boolean clean, long now) throws IOException {
        File dir = file.getParentFile();
        // Missing parent directories are created first; a null parent means the file is a bare
        // relative name with no directory part.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Ordner nicht anlegbar: " + dir);
        }
        Properties p = new Properties();
        p.setProperty("running", Boolean.toString(running));
        p.setProperty("clean", Boolean.toString(clean));
        p.setProperty("lastBeat", Long.toString(now));
        p.setProperty("startedAt", Long.toString(startedAt));
        // The temporary file sits next to the target, so the final move stays within one
        // directory; a leftover .tmp from an aborted write is overwritten next time.
        File tmp = new File(file.getPath() + ".tmp");
        // If store fails, the stream is still closed and the exception propagates before the move,
        // so the previous file stays as it was.
        OutputStream out = new FileOutputStream(tmp);
        try {
            p.store(out, "QuadaLix-Minecraft Lebenszeichen, nicht bearbeiten");
        } finally {
            out.close();
        }
        // Erst vollständig schreiben, dann die alte Datei ersetzen.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
