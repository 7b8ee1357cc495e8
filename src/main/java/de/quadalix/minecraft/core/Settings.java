/*
 * Reads every plugin option once from a ConfigSource into final fields, applying defaults,
 * trimming, clamping numbers into fixed ranges and cutting names to maximum lengths. Nothing is
 * rejected while reading: problems() lists blocking errors and warnings() lists suspicious
 * combinations. listensForRestartNotices and announcesRestarts derive whether the proxy side and
 * the backend side of the restart notices are fully configured. The proxy-notify target is parsed
 * from one host:port string into separate host and port fields, or left empty and 0 when invalid.
 */
package de.quadalix.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** Typisierter, geprüfter Zugriff auf die Plugin-Konfiguration. */
public final class Settings {

    /** Erkennt einen QuadaLix-API-Schlüssel. */
    private static final Pattern API_KEY = Pattern.compile("^dh_[a-f0-9]{48}$");

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    // quadalix
    public final String url;
    public final String apiKey;
    public final String requesterName;
    public final String requesterEmail;
    public final int timeoutSeconds;

    // ticket
    public final int departmentId;
    public final int priorityId;
    public final int helpTopicId;
    public final String subjectOffline;
    public final String messageOffline;
    public final String subjectCrash;
    public final String messageCrash;
    public final String subjectShutdown;
    public final String messageShutdown;
    public final String subjectTest;
    public final String messageTest;
    public final boolean resolveOnRecovery;
    public final String messageRecovered;

    // monitor
    public final int monitorIntervalSeconds;
    public final int monitorFailures;
    public final int cooldownMinutes;
    public final boolean ignoreNeverOnline;
    public final int restartGraceMinutes;
    public final int plannedRestartGraceMinutes;
    /** 0 = keine Meldungen über geplante Neustarts annehmen. */
    public final int notifyPort;
    public final String notifyBind;
    public final String notifySecret;

    // überwachte Server
    public final List<String> monitorServers;

    // backend
    public final int heartbeatSeconds;
    public final boolean ticketOnCrash;
    public final boolean ticketOnShutdown;
    public final String serverName;
    /** Ziel der Neustart-Meldung an den Proxy; sonst leer bzw. 0, also nicht genutzt. */
    public final String proxyNotifyHost;
    public final int proxyNotifyPort;
    public final String proxyNotifyName;
    public final String proxyNotifySecret;

    public Settings(ConfigSource c) {
        String u = c.getString("quadalix.url", "").trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        this.url = u;
        this.apiKey = c.getString("quadalix.api-key", "").trim();
        // The requester name is cut to 120 characters; server names further down are cut to 60.
        this.requesterName = clip(c.getString("quadalix.requester-name", "Minecraft-Überwachung").trim(), 120);
        this.requesterEmail = c.getString("quadalix.requester-email", "").trim();
        // Clamped into 2 to 60 seconds, so 0 becomes 2 and 300 becomes 60.
        this.timeoutSeconds = clamp(c.getInt("quadalix.timeout-seconds", 10), 2, 60);

        // Negative ids become 0, the same value as the default.
        this.departmentId = Math.max(0, c.getInt("ticket.department-id", 0));
        this.priorityId = Math.max(0, c.getInt("ticket.priority-id", 0));
        this.helpTopicId = Math.max(0, c.getInt("ticket.help-topic-id", 0));
        // Ticket texts are not trimmed. Their placeholders {server}, {source} and {time} match the
        // keys Template.vars provides; {lastSeen} and {downtime} need extra entries in the
        // variable map.
        this.subjectOffline = c.getString("ticket.offline.subject", "[Minecraft] {server} ist offline");
        this.messageOffline = c.getString("ticket.offline.message",
                "Der Minecraft-Server \"{server}\" ist seit {time} nicht mehr erreichbar.\n\n"
                        + "Erkannt von: {source}\nBitte den Server prüfen und neu starten.");
        this.subjectCrash = c.getString("ticket.crash.subject",
                "[Minecraft] {server} war nicht erreichbar (Absturz oder Ausfall)");
        this.messageCrash = c.getString("ticket.crash.message",
                "Der Minecraft-Server \"{server}\" wurde nicht ordnungsgemäß beendet "
                        + "(Absturz, Prozess beendet oder Stromausfall).\n\n"
                        + "Letztes Lebenszeichen: {lastSeen}\nNeu gestartet: {time}\n"
                        + "Ausfalldauer: ca. {downtime}\n\nBitte die Logdateien prüfen.");
        this.subjectShutdown = c.getString("ticket.shutdown.subject",
                "[Minecraft] {server} wurde heruntergefahren");
        this.messageShutdown = c.getString("ticket.shutdown.message",
                "Der Minecraft-Server \"{server}\" wurde um {time} heruntergefahren.");
        this.subjectTest = c.getString("ticket.test.subject", "[Minecraft] Testticket von {server}");
        this.messageTest = c.getString("ticket.test.message",
                "Das ist ein Testticket des QuadaLix-Minecraft-Plugins. "
                        + "Die Verbindung zu QuadaLix funktioniert.\n\nServer: {server}\nZeit: {time}");
        this.resolveOnRecovery = c.getBoolean("ticket.resolve-on-recovery", true);
        this.messageRecovered = c.getString("ticket.recovered.message",
                "Der Minecraft-Server \"{server}\" ist seit {time} wieder erreichbar "
                        + "(Ausfall: {downtime}). Das Ticket wurde automatisch gelöst.");

        // Monitor values are clamped: the interval to 5 seconds up to one hour, failures to 1 to
        // 100, the cooldown to at most a week, the grace to 120 minutes, the planned grace to 240
        // minutes, and the port to 0 to 65535.
        this.monitorIntervalSeconds = clamp(c.getInt("monitor.interval-seconds", 30), 5, 3600);
        this.monitorFailures = clamp(c.getInt("monitor.failures-before-ticket", 3), 1, 100);
        this.cooldownMinutes = clamp(c.getInt("monitor.cooldown-minutes", 30), 0, 24 * 60 * 7);
        this.ignoreNeverOnline = c.getBoolean("monitor.ignore-never-online", true);
        this.restartGraceMinutes = clamp(c.getInt("monitor.restart-grace-minutes", 5), 0, 120);
        this.plannedRestartGraceMinutes = clamp(c.getInt("monitor.planned-restart-grace-minutes", 15), 0, 240);
        this.notifyPort = clamp(c.getInt("monitor.notify-port", 0), 0, 65535);
        this.notifyBind = c.getString("monitor.notify-bind", "0.0.0.0").trim();
        this.notifySecret = c.getString("monitor.notify-secret", "").trim();

        List<String> servers = new ArrayList<String>();
        // Null or blank entries are dropped and the rest trimmed; duplicates are kept, and the
        // resulting list cannot be modified.
        for (String entry : c.getStringList("monitor.servers")) {
            if (entry != null && !entry.trim().isEmpty()) {
                servers.add(entry.trim());
            }
        }
        this.monitorServers = Collections.unmodifiableList(servers);

        // Heartbeat interval between 2 and 600 seconds.
        this.heartbeatSeconds = clamp(c.getInt("backend.heartbeat-seconds", 10), 2, 600);
        this.ticketOnCrash = c.getBoolean("backend.ticket-on-crash", true);
        this.ticketOnShutdown = c.getBoolean("backend.ticket-on-shutdown", false);
        this.serverName = clip(c.getString("backend.server-name", "").trim(), 60);

        String target = c.getString("backend.proxy-notify", "").trim();
        String host = "";
        int port = 0;
        // The last colon splits host from port, so "h:25580" yields host "h" and port 25580; a
        // target without a colon, or one starting with a colon, leaves both empty.
        int colon = target.lastIndexOf(':');
        if (colon > 0) {
            host = target.substring(0, colon).trim();
            try {
                port = Integer.parseInt(target.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                // A non-numeric port also discards the host, so an invalid target never leaves a
                // host without a port.
                host = "";
            }
        }
        // An empty host or a port outside 1 to 65535 resets both, so announcesRestarts then sees
        // an empty host and returns false.
        if (host.isEmpty() || port < 1 || port > 65535) {
            host = "";
            port = 0;
        }
        this.proxyNotifyHost = host;
        this.proxyNotifyPort = port;
        this.proxyNotifyName = clip(c.getString("backend.proxy-server-name", "").trim(), 60);
        this.proxyNotifySecret = c.getString("backend.proxy-secret", "").trim();
    }

    /** Der Proxy nimmt Meldungen über geplante Neustarts an. */
    public boolean listensForRestartNotices() {
        // Both a port and a secret are needed; port 0 is the disabled default.
        return notifyPort > 0 && !notifySecret.isEmpty();
    }

    /** Dieses Backend meldet seine geplanten Neustarts. */
    public boolean announcesRestarts() {
        // Host, secret and name are all needed; a valid host:port alone is not enough.
        return !proxyNotifyHost.isEmpty() && !proxyNotifySecret.isEmpty() && !proxyNotifyName.isEmpty();
    }

    /**
     * @return Liste der Probleme in der Konfiguration, leer wenn alles gültig wirkt
     */
    public List<String> problems() {
        List<String> p = new ArrayList<String>();
        if (url.isEmpty()) {
            p.add("quadalix.url fehlt (z. B. https://support.example.de)");
        } else if (!url.startsWith("https://") && !url.startsWith("http://")) {
            p.add("quadalix.url muss mit https:// beginnen");
        }
        // The key must be dh_ followed by exactly 48 lowercase hex characters, so uppercase hex
        // fails the pattern.
        if (apiKey.isEmpty()) {
            p.add("quadalix.api-key fehlt (Adminportal, Verwalten, API-Schlüssel, Recht \"Tickets anlegen\")");
        } else if (!API_KEY.matcher(apiKey).matches()) {
            p.add("quadalix.api-key sieht nicht wie ein QuadaLix-Schlüssel aus (dh_ und 48 Zeichen)");
        }
        // An empty address fails the pattern as well, so a missing email is reported here.
        if (!EMAIL.matcher(requesterEmail).matches()) {
            p.add("quadalix.requester-email fehlt oder ist ungültig");
        }
        return p;
    }

    /** Konfigurationshinweise, die nicht blockieren, aber auffallen sollen. */
    public List<String> warnings() {
        List<String> w = new ArrayList<String>();
        // A port without a secret is only a warning, because listensForRestartNotices then simply
        // stays false.
        if (notifyPort > 0 && notifySecret.isEmpty()) {
            w.add("monitor.notify-port ist gesetzt, aber monitor.notify-secret fehlt: "
                    + "Meldungen über geplante Neustarts werden nicht angenommen.");
        }
        // The length is counted after trimming; an empty secret is already covered by the check
        // above.
        if (notifySecret.length() > 0 && notifySecret.length() < 16) {
            w.add("monitor.notify-secret ist kurz: bitte mindestens 16 zufällige Zeichen verwenden.");
        }
        // This warns only when a host was parsed; an invalid host:port leaves the host empty and
        // produces no warning here.
        boolean partialAnnounce = !proxyNotifyHost.isEmpty()
                && (proxyNotifySecret.isEmpty() || proxyNotifyName.isEmpty());
        if (partialAnnounce) {
            w.add("backend.proxy-notify ist gesetzt, aber backend.proxy-secret oder backend.proxy-server-name fehlt: "
                    + "Neustarts werden nicht gemeldet.");
        }
        if (url.startsWith("http://")) {
            w.add("quadalix.url verwendet http: der API-Schlüssel würde unverschlüsselt übertragen. "
                    + "Bitte https:// verwenden.");
        }
        return w;
    }

    private static int clamp(int v, int min, int max) {
        // Example: clamp(0, 2, 60) gives 2 and clamp(90, 2, 60) gives 60.
        return Math.max(min, Math.min(max, v));
    }

    private static String clip(String s, int max) {
        // Cuts after max UTF-16 characters; shorter strings are returned unchanged.
        return s.length() > max ? s.substring(0, max) : s;
    }
}
