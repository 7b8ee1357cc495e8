/*
 * Runs a BungeeCord proxy plugin that pings the backend servers on a schedule and passes each
 * result to an OutageTracker, whose decision either opens a ticket through TicketClient or
 * resolves the ticket remembered for that server in OpenTickets. load() rebuilds settings, ticket
 * client, open-ticket store and tracker, then restarts the restart-notice listener and the
 * watchdog; it runs on enable and on /deskhubmc reload. A TCP listener accepts one-line restart
 * notices, checks them with RestartNotice and marks the named server as planned in the tracker.
 * Ticket calls and notice handling run in async scheduler tasks, not on the callback or accept
 * thread.
 */
package de.quadalix.minecraft.bungee;

import de.quadalix.minecraft.core.OpenTickets;
import de.quadalix.minecraft.core.OutageTracker;
import de.quadalix.minecraft.core.RestartNotice;
import de.quadalix.minecraft.core.Settings;
import de.quadalix.minecraft.core.Template;
import de.quadalix.minecraft.core.TicketClient;
import de.quadalix.minecraft.core.TicketResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.yaml.snakeyaml.error.YAMLException;

/** Proxy-Plugin für BungeeCord. */
public final class BungeePlugin extends Plugin {

    /**
     * Replaced by every load(); async runnables read this field when they run, so a reload in
     * between makes them use the new settings.
     */
    private Settings settings;
    private TicketClient client;
    /**
     * Recreated on every load(), so outage counts, online states and planned-restart marks are
     * lost on reload.
     */
    private OutageTracker tracker;
    private OpenTickets openTickets;
    /**
     * Handle of the repeating check; cancelled before rescheduling so only one check loop exists
     * at a time.
     */
    private ScheduledTask watchdog;
    /** Hört am Meldungs-Anschluss auf Ankündigungen geplanter Neustarts. */
    private ServerSocket notifySocket;
    /**
     * Number of accepted notice connections currently being handled, capped at 8; it is
     * incremented in the accept loop and decremented either right there on rejection or in
     * handleNotice's finally block.
     */
    private final AtomicInteger activeNotices = new AtomicInteger();

    @Override
    public void onEnable() {
        // load() must run before the command is registered because the command reads settings and
        // tracker, which load() sets.
        load();
        getProxy().getPluginManager().registerCommand(this, new McCommand());
    }

    @Override
    public void onDisable() {
        if (watchdog != null) watchdog.cancel();
        stopNotifyListener();
    }

    // --- Meldungen über geplante Neustarts ---------------------------------

    /**
     * Öffnet den Meldungs-Anschluss, wenn er gebraucht wird.
     */
    private void startNotifyListener() {
        // Closing any earlier socket first means a reload never leaves two listeners; the old
        // accept thread then sees its socket closed and ends.
        stopNotifyListener();
        // When notices are off or the planned grace is zero or less, no socket is opened and
        // notifySocket stays null, which /deskhubmc status shows as off.
        if (!settings.listensForRestartNotices() || settings.plannedRestartGraceMinutes <= 0) return;
        final ServerSocket ss;
        try {
            ss = new ServerSocket();
            // Address reuse lets the bind succeed on reload even if the previous socket's port is
            // still in a TIME_WAIT state.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(settings.notifyBind, settings.notifyPort), 16);
        } catch (IOException e) {
            // On a bind failure the plugin keeps running without notices; notifySocket stays null.
            getLogger().warning("Meldungen über geplante Neustarts sind nicht möglich (Port "
                + settings.notifyPort + "): " + e.getMessage());
            return;
        }
        notifySocket = ss;
        getLogger().info("Nimmt Meldungen über geplante Neustarts an (" + settings.notifyBind
            + ":" + settings.notifyPort + ").");

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread loops on its own local socket, not the field, so a listener started
                // by a later reload does not keep an old thread alive.
                while (!ss.isClosed()) {
                    final Socket client;
                    try {
                        client = ss.accept();
                    } catch (IOException e) {
                        // accept() throws once stopNotifyListener closes the socket; that ends the
                        // thread, while any other I/O error just retries.
                        if (ss.isClosed()) return; // beim Abschalten bewusst geschlossen
                        continue;
                    }
                    // Example: with 8 notices in flight the ninth raises the count to 9, which is
                    // over 8, so the count is put back to 8 and the connection is closed with no
                    // reply.
                    if (activeNotices.incrementAndGet() > 8) {
                        activeNotices.decrementAndGet();
                        try { client.close(); } catch (IOException ignore) { /* ohne Antwort */ }
                        continue;
                    }
                    // Lesen und Prüfen laufen im eigenen Task, damit ein langsamer
                    // Anschluss nicht den Annahmethread festsetzt.
                    getProxy().getScheduler().runAsync(BungeePlugin.this, new Runnable() {
                        @Override
                        public void run() { handleNotice(client); }
                    });
                }
            }
        }, "QuadaLix-Minecraft-Notify");
        // A daemon thread does not hold the JVM open at shutdown.
        t.setDaemon(true);
        t.start();
    }

    private void stopNotifyListener() {
        if (notifySocket != null) {
            try { notifySocket.close(); } catch (IOException ignore) { /* beim Abschalten */ }
            // Nulled so status reports the listener as off and a second stop does nothing.
            notifySocket = null;
        }
    }

    /** Prüft eine eingegangene Zeile und antwortet knapp. */
    private void handleNotice(Socket client) {
        // Stays "ERR" for lines that fail verification, for unknown server names and when reading
        // fails before the answer is set.
        String answer = "ERR\n";
        try {
            client.setSoTimeout(2000);
            InputStream in = client.getInputStream();
            byte[] buf = new byte[RestartNotice.MAX_LINE_BYTES];
            int n = 0, b;
            // Reads one line of at most 512 bytes, stopping at newline or end of stream; a longer
            // line is cut at 512 bytes and the remaining input is never read. The 2000 ms timeout
            // set above bounds how long a silent client can hold a task.
            while (n < buf.length && (b = in.read()) != -1 && b != '\n') {
                buf[n++] = (byte) b;
            }
            String line = new String(buf, 0, n, "UTF-8");
            // Passes the configured secret, the current time and 60_000L to RestartNotice.verify;
            // a non-null result is used as the server name.
            String server = RestartNotice.verify(settings.notifySecret, line, System.currentTimeMillis(), 60_000L);
            // The name must be a key in the proxy's server map; otherwise the notice is logged as
            // unknown and answered with ERR.
            if (server != null && getProxy().getServers().containsKey(server)) {
                tracker.markPlanned(server, System.currentTimeMillis());
                getLogger().info("Server \"" + server + "\" meldet einen geplanten Neustart"
                    + ": Ticket frühestens nach " + settings.plannedRestartGraceMinutes + " Minuten.");
                answer = "OK\n";
            } else if (server != null) {
                getLogger().warning("Meldung für den unbekannten Server \"" + server + "\" ignoriert"
                    + " (Name stimmt nicht mit der Proxy-Konfiguration überein).");
            }
            OutputStream out = client.getOutputStream();
            out.write(answer.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            // Verbindungsfehler werden still verworfen.
        } finally {
            // Paired with the increment in the accept loop, so every task that ran frees its slot
            // even if reading or writing throws.
            activeNotices.decrementAndGet();
            try { client.close(); } catch (IOException ignore) { /* ohne Folgen */ }
        }
    }

    /** Lädt (oder lädt neu) Einstellungen und startet den Watchdog neu. */
    private void load() {
        // Stops the old check loop before tracker and client are replaced, so it never runs
        // against half-rebuilt state or alongside the new loop.
        if (watchdog != null) watchdog.cancel();

        try {
            File file = new File(getDataFolder(), "config.yml");
            // On first start the default config.yml bundled in the plugin jar is copied into the
            // data folder, creating the folder if needed.
            if (!file.exists()) {
                if (!getDataFolder().isDirectory() && !getDataFolder().mkdirs()) {
                    throw new IOException("Ordner nicht anlegbar: " + getDataFolder());
                }
                InputStream in = getResourceAsStream("config.yml");
                try {
                    Files.copy(in, file.toPath());
                } finally {
                    in.close();
                }
            }
            Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            settings = new Settings(new BungeeConfig(cfg));
        } catch (IOException | YAMLException e) {
            getLogger().log(Level.SEVERE, "config.yml konnte nicht gelesen werden: " + e.getMessage());
            // On a read or YAML syntax error the plugin continues with an empty configuration;
            // settings.problems() then reports what is missing, and no tickets are created.
            settings = new Settings(new BungeeConfig(new Configuration()));
        }

        client = new TicketClient(settings, getDescription().getVersion());
        openTickets = new OpenTickets(new File(getDataFolder(), "offene-tickets.properties"));
        // A fresh tracker gets the current thresholds; it starts with no known servers.
        tracker = new OutageTracker(settings.monitorFailures, settings.cooldownMinutes, settings.ignoreNeverOnline, settings.restartGraceMinutes, settings.plannedRestartGraceMinutes);
        // Started after the tracker is built because handleNotice calls tracker.markPlanned.
        startNotifyListener();

        for (String w : settings.warnings()) getLogger().warning(w);
        List<String> problems = settings.problems();
        if (!problems.isEmpty()) {
            getLogger().warning("Es werden keine Tickets angelegt, bis die config.yml stimmt:");
            for (String p : problems) getLogger().warning(" - " + p);
        }

        // First check runs 10 seconds after loading, then every monitorIntervalSeconds.
        watchdog = getProxy().getScheduler().schedule(this, new Runnable() {
            public void run() { checkServers(); }
        }, 10, settings.monitorIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * An empty monitor list means every server the proxy knows; configured names that are missing
     * are warned about on each check.
     */
    private List<ServerInfo> monitored() {
        List<ServerInfo> list = new ArrayList<ServerInfo>();
        Map<String, ServerInfo> all = getProxy().getServers();
        if (settings.monitorServers.isEmpty()) {
            list.addAll(all.values());
        } else {
            for (String name : settings.monitorServers) {
                ServerInfo info = all.get(name);
                if (info != null) list.add(info);
                else getLogger().warning("monitor.servers: Server \"" + name + "\" ist in der Proxy-Konfiguration nicht vorhanden.");
            }
        }
        return list;
    }

    private void checkServers() {
        for (final ServerInfo info : monitored()) {
            info.ping(new Callback<ServerPing>() {
                public void done(ServerPing result, Throwable error) {
                    // Counts as online only when the ping ended without error and returned a
                    // result.
                    handle(info.getName(), error == null && result != null);
                }
            });
        }
    }

    private void handle(final String server, boolean online) {
        final long now = System.currentTimeMillis();
        // Read before report() so it holds the state from the previous check; a server not yet in
        // the snapshot counts as not online.
        boolean wasOnline = Boolean.TRUE.equals(tracker.snapshot().get(server));
        OutageTracker.Decision d = tracker.report(server, online, now);
        if (d == OutageTracker.Decision.RECOVERED) {
            getLogger().info("Server \"" + server + "\" ist wieder erreichbar.");
            resolveTicket(server, now);
        } else if (online && !wasOnline) {
            // The tracker is new after every start and reload and knows no earlier outage, so a
            // ticket stored before it is resolved when the server is next seen coming online.
            resolveTicket(server, now);
        } else if (d == OutageTracker.Decision.OPEN_TICKET) {
            // A value of 0 or less means no start time is known, and the current time is used in
            // its place.
            final long since = tracker.offlineSince(server);
            getLogger().warning("Server \"" + server + "\" ist nicht erreichbar. Es wird ein Ticket angelegt.");
            // The tracker's decision is only logged here; with an incomplete configuration the
            // method returns without a ticket.
            if (!settings.problems().isEmpty()) {
                getLogger().warning("Kein Ticket möglich: " + settings.problems().get(0));
                return;
            }
            getProxy().getScheduler().runAsync(this, new Runnable() {
                public void run() {
                    Map<String, String> v = Template.vars(server, "BungeeCord-Proxy",
                        since > 0 ? since : now);
                    TicketResult r = client.create(
                        Template.apply(settings.subjectOffline, v),
                        Template.apply(settings.messageOffline, v));
                    if (r.ok) {
                        // Ticket merken, damit es bei Erholung gelöst werden kann.
                        openTickets.put(server, r.number, since > 0 ? since : now);
                        getLogger().info("Ticket " + r.number + " angelegt.");
                    } else {
                        getLogger().warning("Ticket nicht angelegt: " + r.error);
                    }
                }
            });
        }
    }

    private void resolveTicket(final String server, final long now) {
        final String number = openTickets.get(server);
        // Does nothing when no ticket is stored for the server, when resolve-on-recovery is off or
        // while the configuration has problems.
        if (number == null || !settings.resolveOnRecovery || !settings.problems().isEmpty()) return;
        final long since = openTickets.since(server);
        getProxy().getScheduler().runAsync(this, new Runnable() {
            public void run() {
                Map<String, String> v = Template.vars(server, "BungeeCord-Proxy", now);
                // Example: since 1_000_000 and now 2_500_000 give 1_500_000 ms, which
                // formatDuration turns into text; with no stored start the text is "unbekannt".
                v.put("downtime", since > 0 ? Template.formatDuration(now - since) : "unbekannt");
                TicketResult r = client.resolve(number, Template.apply(settings.messageRecovered, v));
                // A 404 means the ticket no longer exists, so it is dropped like a resolved one;
                // any other failure keeps the stored entry.
                if (r.ok || r.httpCode == 404) {
                    openTickets.remove(server);
                    getLogger().info(r.ok ? "Ticket " + number + " gelöst."
                        : "Ticket " + number + " gibt es in QuadaLix nicht mehr, wird nicht weiter verfolgt.");
                } else {
                    getLogger().warning("Ticket " + number + " konnte nicht gelöst werden: " + r.error + " (bitte von Hand lösen)");
                }
            }
        });
    }

    /* ---- /deskhubmc ---- */

    private final class McCommand extends Command {

        McCommand() {
            // Command name, required permission and the alias dhmc.
            super("deskhubmc", "deskhubmc.admin", "dhmc");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Without arguments, and for any unknown sub-command, the help lines are shown.
            String sub = args.length > 0 ? args[0].toLowerCase() : "help";
            if (sub.equals("reload")) {
                load();
                send(sender, settings.problems().isEmpty() ? "\u00a7aEinstellungen neu geladen."
                    : "\u00a7eEinstellungen neu geladen, aber unvollständig: "
                        + settings.problems().get(0));
            } else if (sub.equals("status")) {
                send(sender, "\u00a76QuadaLix-Minecraft \u00a77(BungeeCord)");
                send(sender, "\u00a77QuadaLix: \u00a7f" + (settings.url.isEmpty() ? "nicht eingestellt" : settings.url));
                send(sender, "\u00a77Abteilung: \u00a7f" + idText(settings.departmentId)
                    + " \u00a77Priorität: \u00a7f" + idText(settings.priorityId));
                send(sender, "\u00a77Konfiguration: "
                    + (settings.problems().isEmpty() ? "\u00a7aOK" : "\u00a7c" + settings.problems().get(0)));
                send(sender, "\u00a77Prüfung alle \u00a7f" + settings.monitorIntervalSeconds + " s"
                    + "\u00a77, Ticket nach \u00a7f" + settings.monitorFailures + " \u00a77Fehlschlägen"
                    + ", Wartezeit \u00a7f" + settings.cooldownMinutes + " Min."
                    + "\u00a77, Neustart-Schonfrist \u00a7f" + settings.restartGraceMinutes + " Min."
                    + " \u00a77(geplant: \u00a7f" + settings.plannedRestartGraceMinutes + " Min."
                    + "\u00a77, Meldungen: \u00a7f"
                    + (notifySocket != null ? "an, Anschluss " + settings.notifyPort : "aus") + "\u00a77)");
                Map<String, Boolean> snap = tracker.snapshot();
                if (snap.isEmpty()) send(sender, "\u00a77Noch keine Prüfung durchgeführt.");
                for (Map.Entry<String, Boolean> e : snap.entrySet()) {
                    send(sender, " \u00a77- \u00a7f" + e.getKey() + ": "
                        + (e.getValue() ? "\u00a7aonline" : "\u00a7coffline"));
                }
            } else if (sub.equals("test")) {
                if (!settings.problems().isEmpty()) {
                    send(sender, "\u00a7cKein Test möglich: " + settings.problems().get(0));
                    return;
                }
                send(sender, "\u00a77Testticket wird angelegt \u2026");
                // Creates the ticket off the command thread; the result is sent to the sender from
                // that task.
                getProxy().getScheduler().runAsync(BungeePlugin.this, new Runnable() {
                    public void run() {
                        Map<String, String> v = Template.vars("BungeeCord-Proxy",
                            "Befehl /deskhubmc test", System.currentTimeMillis());
                        TicketResult r = client.create(
                            Template.apply(settings.subjectTest, v), Template.apply(settings.messageTest, v));
                        send(sender, r.ok ? "\u00a7aTicket " + r.number + " wurde angelegt."
                            : "\u00a7cFehlgeschlagen: " + r.error);
                    }
                });
            } else {
                send(sender, "\u00a76/deskhubmc test \u00a77- Testticket anlegen");
                send(sender, "\u00a76/deskhubmc status \u00a77- Einstellungen und Serverzustand");
                send(sender, "\u00a76/deskhubmc reload \u00a77- config.yml neu laden");
            }
        }
    }

    private static void send(CommandSender sender, String text) {
        // Turns the § colour codes used in these texts into chat components.
        sender.sendMessage(TextComponent.fromLegacyText(text));
    }

    /** Positive IDs als Zahl, sonst "Standard". */
    private static String idText(int id) {
        // Example: 3 shows "3", while 0 or -1 shows "Standard".
        return id > 0 ? String.valueOf(id) : "Standard";
    }
}
