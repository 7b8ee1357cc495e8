/*
 * Turns a stream of per-server reachability checks into decisions: stay quiet, open a ticket, or
 * report recovery. Each server has its own in-memory State, created on the first report or
 * markPlanned. report counts consecutive failures and declares an outage only when the failure
 * count, the grace time since the first failure and any announced shutdown window all allow it.
 * The outage stays open until the next online report, which then yields RECOVERED once. All
 * methods synchronize on the instance.
 */
package de.quadalix.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entscheidungslogik zwischen Pings und Ticketanlage, rein ohne Netzwerk.
 * Verhindert Ticket-Stürme: ein Server muss mehrfach hintereinander nicht
 * erreichbar sein, bevor ein Ticket entsteht; nach einem Ticket wird für den
 * Server eine Abklingzeit eingehalten; ein Wiederanlauf nach einem erkannten
 * Ausfall löst ein Wiederhergestellt-Signal aus.
 */
public final class OutageTracker {

    public enum Decision { NONE, OPEN_TICKET, RECOVERED }

    private final int failuresNeeded;
    private final long cooldownMillis;
    private final boolean ignoreNeverOnline;
    private final long graceMillis;
    private final long plannedGraceMillis;

    /**
     * failures counts consecutive offline reports, and offlineSince is the time of the first of
     * them. outageOpen means an outage was declared and not yet recovered. lastTicketAt stays -1
     * until a ticket is issued, and online holds the latest result.
     */
    private static final class State {
        int failures;
        boolean seenOnline;
        boolean outageOpen;
        long lastTicketAt = -1;
        long offlineSince;
        boolean online;
        /** Bis hierhin wird eine angekündigte Abschaltung als geplant behandelt. */
        long plannedUntil;
    }

    private final Map<String, State> states = new HashMap<String, State>();

    /**
     * @param failuresNeeded    Anzahl aufeinander folgender Ausfälle bis zum Ticket (min. 1)
     * @param cooldownMinutes   Mindestabstand zwischen Tickets je Server, 0 ohne Abstand
     * @param ignoreNeverOnline Server, die sich nie gemeldet haben, nie melden
     */
    public OutageTracker(int failuresNeeded, int cooldownMinutes, boolean ignoreNeverOnline) {
        this(failuresNeeded, cooldownMinutes, ignoreNeverOnline, 0);
    }

    /**
     * @param graceMinutes Karenz: so viele Minuten Nichterreichbarkeit
     *                     gelten als normal und erzeugen kein Ticket, auch
     *                     wenn die Zahl der Ausfälle schon erreicht ist.
     *                     0 ohne Karenz.
     */
    public OutageTracker(int failuresNeeded, int cooldownMinutes, boolean ignoreNeverOnline,
                         int graceMinutes) {
        this(failuresNeeded, cooldownMinutes, ignoreNeverOnline, graceMinutes, 0);
    }

    /**
     * @param plannedGraceMinutes wie die Karenz, gilt aber nur für angekündigte
     *                Abschaltungen (siehe {@link #markPlanned}).
     */
    public OutageTracker(int failuresNeeded, int cooldownMinutes, boolean ignoreNeverOnline,
                         int graceMinutes, int plannedGraceMinutes) {
        // Minutes are converted to milliseconds as long; negative inputs become 0 and
        // failuresNeeded is at least 1, so a value of 0 still requires one failure.
        this.plannedGraceMillis = Math.max(0, plannedGraceMinutes) * 60_000L;
        this.graceMillis = Math.max(0, graceMinutes) * 60_000L;
        this.failuresNeeded = Math.max(1, failuresNeeded);
        this.cooldownMillis = Math.max(0, cooldownMinutes) * 60_000L;
        this.ignoreNeverOnline = ignoreNeverOnline;
    }

    /** Wertet einen Prüfschritt aus und sagt zurück, was zu tun ist. */
    public synchronized Decision report(String server, boolean online, long nowMillis) {
        State s = states.get(server);
        if (s == null) {
            s = new State();
            states.put(server, s);
        }
        s.online = online;

        // Any online result resets the failure streak and clears an announced shutdown window.
        // RECOVERED is returned only if an outage had been declared, even when the cooldown had
        // kept its ticket from being opened.
        if (online) {
            s.seenOnline = true;
            boolean recovered = s.outageOpen;
            s.failures = 0;
            s.outageOpen = false;
            s.offlineSince = 0;
            s.plannedUntil = 0;
            return recovered ? Decision.RECOVERED : Decision.NONE;
        }

        // Nichterreichbar.
        if (ignoreNeverOnline && !s.seenOnline) {
            return Decision.NONE;
        }
        // The first failure of a streak fixes offlineSince, and the grace time is measured from
        // it.
        if (s.failures == 0) {
            s.offlineSince = nowMillis;
        }
        s.failures++;
        // Ausfall erst bei genug Fehlschlägen, abgelaufener Karenz seit dem
        // ersten Fehlschlag und außerhalb einer angekündigten Abschaltung.
        if (s.failures >= failuresNeeded && !s.outageOpen
                && nowMillis - s.offlineSince >= graceMillis
                && nowMillis >= s.plannedUntil) {
            // Example with failuresNeeded 3, a grace of 5 minutes and a check every minute from
            // t=0: the count reaches 3 at t=2 min but the grace still blocks; at t=5 min the sixth
            // failure passes and the outage opens. outageOpen is set before the cooldown check, so
            // a ticket blocked by the cooldown is not retried until the server has been online
            // again.
            s.outageOpen = true;
            // The first ticket is never blocked, because lastTicketAt starts at -1. Example with a
            // 30-minute cooldown and a ticket at t=0: a new outage at t=20 min gives NONE, one at
            // t=40 min gives OPEN_TICKET.
            if (s.lastTicketAt < 0 || nowMillis - s.lastTicketAt >= cooldownMillis) {
                s.lastTicketAt = nowMillis;
                return Decision.OPEN_TICKET;
            }
        }
        return Decision.NONE;
    }

    /** Merkt eine angekündigte Abschaltung dieses Servers vor. */
    public synchronized void markPlanned(String server, long nowMillis) {
        // Without a configured planned grace, announcements are ignored and no State is created.
        if (plannedGraceMillis <= 0) {
            return;
        }
        State s = states.get(server);
        if (s == null) {
            s = new State();
            states.put(server, s);
        }
        // A later announcement restarts the window from its own time; the next online report
        // clears it.
        s.plannedUntil = nowMillis + plannedGraceMillis;
    }

    /** Läuft für diesen Server gerade eine angekündigte Abschaltung? */
    public synchronized boolean isPlanned(String server, long nowMillis) {
        State s = states.get(server);
        return s != null && nowMillis < s.plannedUntil;
    }

    /**
     * Seit wann unterbrochen (Millisekunden). Nur sinnvoll rund um den Meldezeitpunkt.
     */
    public synchronized long offlineSince(String server) {
        State s = states.get(server);
        if (s == null) {
            return 0;
        }
        // 0 for unknown servers and after any online report, since report resets the value then.
        return s.offlineSince;
    }

    /** Aktueller Erreichbarkeitszustand je Server. */
    public synchronized Map<String, Boolean> snapshot() {
        // Returns a fresh copy whose order follows the internal HashMap; later reports do not
        // change it.
        Map<String, Boolean> m = new LinkedHashMap<String, Boolean>();
        for (Map.Entry<String, State> e : states.entrySet()) {
            m.put(e.getKey(), e.getValue().online);
        }
        return m;
    }
}
