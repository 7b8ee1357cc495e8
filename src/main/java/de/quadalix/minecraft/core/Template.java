/*
 * Fills {name} placeholders in ticket subjects and texts, and formats times and durations for
 * them. vars builds the base map with server, source and the formatted time; callers can add more
 * entries before passing the map to apply.
 */
package de.quadalix.minecraft.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Einfache {platzhalter}-Ersetzung für Ticketbetreff und -text. */
public final class Template {

    private Template() {
    }

    /**
     * @param template Text mit Platzhaltern der Form {name}
     * @param vars     Name ohne Klammern, Wert
     */
    public static String apply(String template, Map<String, String> vars) {
        String out = template == null ? "" : template;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            // Each key is replaced everywhere, literally and in map order; unknown placeholders
            // stay in the text and null values become empty. A value that itself contains a
            // placeholder is filled too if that key comes later.
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }

    public static Map<String, String> vars(String server, String source, long timeMillis) {
        Map<String, String> v = new LinkedHashMap<String, String>();
        v.put("server", server);
        v.put("source", source);
        v.put("time", formatTime(timeMillis));
        return v;
    }

    public static String formatTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
        // A new formatter per call avoids sharing a SimpleDateFormat between threads; times are
        // shown in the JVM's default zone.
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date(millis));
    }

    /**
     * Menschliche Dauer, z. B. "7 Std. 12 Min.".
     */
    public static String formatDuration(long millis) {
        // Example: 5400000 ms is 5400 s and thus 90 minutes, which is not below 90, so the result
        // is "1 Std. 30 Min."; negative input counts as 0.
        long s = Math.max(0, millis) / 1000;
        if (s < 90) {
            return s + " Sekunden";
        }
        long m = s / 60;
        if (m < 90) {
            return m + " Minuten";
        }
        long h = m / 60;
        if (h < 48) {
            return h + " Std. " + (m % 60) + " Min.";
        }
        long d = h / 24;
        return d + " Tage " + (h % 24) + " Std.";
    }
}
