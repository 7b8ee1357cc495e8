/*
 * Connects a Bukkit server to a ticket system. On enable it loads the settings, reads what the
 * last session left in the heartbeat file, resolves a ticket still recorded as open for this
 * server, starts a new heartbeat and reports a detected crash as a ticket that is resolved right
 * away. While the server runs, an asynchronous timer keeps rewriting the heartbeat. On disable the
 * timer stops, the proxy may be told about the shutdown, the heartbeat is marked clean, and a
 * shutdown ticket may be created and recorded so the next start can resolve it.
 */
package de.quadalix.minecraft.bukkit;

import de.quadalix.minecraft.core.HeartbeatFile;
import de.quadalix.minecraft.core.OpenTickets;
import de.quadalix.minecraft.core.RestartNotice;
import de.quadalix.minecraft.core.Settings;
import de.quadalix.minecraft.core.Template;
import de.quadalix.minecraft.core.TicketClient;
import de.quadalix.minecraft.core.TicketResult;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anbindung an QuadaLix für Spigot/Paper.
 *
 * Die Einstellungen stehen in der config.yml. Über /deskhubmc kann das Plugin
 * getestet und die Konfiguration neu eingelesen werden.
 *
 * Was es im Hintergrund tut:
 *  - schreibt regelmäßig ein Lebenszeichen, damit ein nicht ordnungsgemäß
 *    beendeter Server beim nächsten Start erkannt wird;
 *  - meldet einen solchen Absturz auf Wunsch als Ticket;
 *  - löst beim Start ein noch offenes Ticket dieses Servers wieder;
 *  - meldet dem Proxy auf Wunsch das geplante Herunterfahren;
 *  - legt auf Wunsch ein Ticket an, wenn der Server kontrolliert
 *    heruntergefahren wird.
 */
public class BukkitPlugin extends JavaPlugin implements CommandExecutor {

    /**
     * Settings and client are both rebuilt by load(), so a reload changes every later ticket call.
     */
    private Settings settings;
    private TicketClient client;
    private HeartbeatFile heartbeat;
    /**
     * Maps a server name to an open ticket number and its start time in a properties file, which
     * lets a ticket survive a restart until it is resolved.
     */
    private OpenTickets openTickets;
    private BukkitTask beatTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so load() always finds a file
        // to read.
        saveDefaultConfig();
        load();

        // getCommand returns null when the command is missing from plugin.yml; the check keeps
        // enabling from failing in that case.
        if (getCommand("deskhubmc") != null) {
            getCommand("deskhubmc").setExecutor(this);
        }

        // Lebenszeichen der vorigen Sitzung lesen, um einen Absturz zu erkennen.
        heartbeat = new HeartbeatFile(new File(getDataFolder(), "lebenszeichen.properties"));
        // Read before heartbeat.start, so the state left by the last session is taken before this
        // session writes its own.
        HeartbeatFile.Previous previous = heartbeat.readPrevious();

        openTickets = new OpenTickets(new File(getDataFolder(), "offene-tickets.properties"));

        // One timestamp is shared by the resolve, the heartbeat start and the crash report, so all
        // of them refer to the same moment.
        long now = System.currentTimeMillis();
        resolveOpenOnStart(now);

        // A failed write is only logged; the plugin keeps running without crash detection.
        try {
            heartbeat.start(now);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Lebenszeichen-Datei nicht schreibbar: " + e.getMessage()
                    + " (Abstürze werden nicht erkannt)");
        }

        if (previous.crashed() && settings.ticketOnCrash) {
            reportCrash(previous, now);
        }

        // Regelmäßig ein Lebenszeichen schreiben, damit Abstürze sichtbar bleiben.
        long period = settings.heartbeatSeconds * 20L;
        beatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            public void run() {
                try {
                    // A failed beat is dropped; the next period simply tries again.
                    heartbeat.beat(System.currentTimeMillis());
                } catch (IOException ignored) {
                }
            }
        }, period, period);
    }

    @Override
    public void onDisable() {
        // beatTask is null when onEnable stopped before scheduling it. Cancelling first stops
        // further beats before the file is marked clean.
        if (beatTask != null) {
            beatTask.cancel();
        }
        long now = System.currentTimeMillis();

        // Den Proxy über das geplante Herunterfahren informieren.
        if (settings != null && settings.announcesRestarts()) {
            // send returns null on success and an error text otherwise, which decides the log line
            // below.
            String err = RestartNotice.send(settings.proxyNotifyHost, settings.proxyNotifyPort,
                    RestartNotice.build(settings.proxyNotifySecret, settings.proxyNotifyName, now), 1500);
            if (err == null) {
                getLogger().info("Proxy über das geplante Herunterfahren informiert.");
            } else {
                getLogger().warning(
                        "Proxy konnte nicht über das Herunterfahren informiert werden: " + err);
            }
        }
        try {
            // The clean mark keeps the next start's readPrevious from reporting a crash.
            if (heartbeat != null) {
                heartbeat.markClean(now);
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Lebenszeichen-Datei nicht schreibbar: " + e.getMessage());
        }

        // Unlike the other ticket calls, this one runs directly on the disabling thread and waits
        // for the reply.
        if (settings != null && settings.ticketOnShutdown && settings.problems().isEmpty()) {
            Map<String, String> v = Template.vars(serverName(), "Plugin auf dem Server", now);
            TicketResult r = client.create(Template.apply(settings.subjectShutdown, v),
                    Template.apply(settings.messageShutdown, v));
            if (r.ok) {
                // Recorded under the server name so that resolveOpenOnStart on the next start
                // finds and resolves it.
                openTickets.put(serverName(), r.number, now);
            }
            getLogger().info(r.ok ? "Ticket " + r.number + " angelegt (Herunterfahren)."
                    : "Ticket nicht angelegt: " + r.error);
        }
    }

    private void load() {
        // Reads config.yml from disk again, so /deskhubmc reload picks up edits.
        reloadConfig();
        settings = new Settings(new BukkitConfig(getConfig()));
        client = new TicketClient(settings, getDescription().getVersion());

        for (String w : settings.warnings()) {
            getLogger().warning(w);
        }
        // Problems block every ticket call: the shutdown, crash, resolve and test paths all check
        // that this list is empty.
        List<String> problems = settings.problems();
        if (!problems.isEmpty()) {
            getLogger().warning("Es werden keine Tickets angelegt, bis die config.yml stimmt:");
            for (String p : problems) {
                getLogger().warning(" - " + p);
            }
        }
    }

    /**
     * The name is also the key in the open-tickets file. Changing it, or the port when no name is
     * set, loses track of a ticket recorded under the old name.
     */
    private String serverName() {
        if (!settings.serverName.isEmpty()) {
            return settings.serverName;
        }
        // Without a configured name, port 25565 gives "Minecraft-Server (Port 25565)".
        return "Minecraft-Server (Port " + Bukkit.getPort() + ")";
    }

    /** Meldet einen Absturz als Ticket und löst es gleich wieder, da der Server wieder läuft. */
    private void reportCrash(final HeartbeatFile.Previous previous, final long now) {
        if (!settings.problems().isEmpty()) {
            getLogger().warning("Der Server war zuvor nicht ordnungsgemäß beendet worden, "
                    + "aber es kann kein Ticket angelegt werden (config.yml prüfen).");
            return;
        }
        getLogger().warning("Der Server wurde zuvor nicht ordnungsgemäß beendet. Es wird ein Ticket angelegt.");

        // The HTTP call runs off the main thread so that start-up is not held up.
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            public void run() {
                Map<String, String> v = Template.vars(serverName(), "Plugin auf dem Server", now);
                // A lastBeat of 0 or less means the previous beat time is unknown, so both values
                // fall back to "unbekannt".
                v.put("lastSeen", previous.lastBeat > 0 ? Template.formatTime(previous.lastBeat) : "unbekannt");
                v.put("downtime", previous.lastBeat > 0
                        ? Template.formatDuration(now - previous.lastBeat) : "unbekannt");
                TicketResult r = client.create(Template.apply(settings.subjectCrash, v),
                        Template.apply(settings.messageCrash, v));
                if (r.ok) {
                    getLogger().info("Ticket " + r.number + " angelegt.");
                    // lastBeat is passed as the start of the outage so the resolve message can
                    // show the downtime. A crash ticket is never stored in the open-tickets file,
                    // so a failed resolve here is only logged.
                    resolveNow(r.number, previous.lastBeat > 0 ? previous.lastBeat : 0, now);
                } else {
                    getLogger().warning("Ticket nicht angelegt: " + r.error);
                }
            }
        });
    }

    /**
     * Läuft beim Start: Hatte eine frühere Sitzung dieses Servers ein noch
     * offenes Ticket, ist der Server jetzt wieder da — also lösen.
     */
    private void resolveOpenOnStart(final long now) {
        final String number = openTickets.get(serverName());
        if (number == null) {
            return;
        }
        // When resolving is off or the config is incomplete, the entry stays stored for a later
        // start.
        if (!settings.resolveOnRecovery || !settings.problems().isEmpty()) {
            return;
        }
        // The start time is read before the hand-off; the task then only uses these two final
        // values.
        final long since = openTickets.since(serverName());
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            public void run() {
                resolveNow(number, since, now);
            }
        });
    }

    /** Löst ein Ticket, sofern das Lösen eingeschaltet und die Konfiguration vollständig ist. */
    private void resolveNow(String number, long since, long now) {
        // Checked again because reportCrash calls this directly.
        if (!settings.resolveOnRecovery || !settings.problems().isEmpty()) {
            return;
        }
        Map<String, String> v = Template.vars(serverName(), "Plugin auf dem Server", now);
        // With since 45 minutes before now, the difference is 2,700,000 ms, which formatDuration
        // turns into text.
        v.put("downtime", since > 0 ? Template.formatDuration(now - since) : "unbekannt");
        TicketResult r = client.resolve(number, Template.apply(settings.messageRecovered, v));
        if (r.ok || r.httpCode == 404) {
            // 404 heißt: das Ticket gibt es in QuadaLix nicht mehr. Darum wird es
            // nicht weiter verfolgt, statt es bei jedem Start erneut zu versuchen.
            openTickets.remove(serverName());
            getLogger().info(r.ok ? "Ticket " + number + " gelöst."
                    : "Ticket " + number + " gibt es in QuadaLix nicht mehr, wird nicht weiter verfolgt.");
        } else {
            // Sonstiger Fehler: das Ticket bleibt vermerkt und wird beim nächsten
            // Start erneut versucht.
            getLogger().warning("Ticket " + number + " konnte nicht gelöst werden: "
                    + r.error + " (bitte von Hand lösen)");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("deskhubmc.admin")) {
            sender.sendMessage("§cDafür fehlt dir die Berechtigung (deskhubmc.admin).");
            return true;
        }
        // No argument, or any word other than reload, status or test, ends at the help text below.
        String sub = args.length > 0 ? args[0].toLowerCase() : "help";

        if (sub.equals("reload")) {
            load();
            // Only the first problem is shown; the full list goes to the log from load().
            sender.sendMessage(settings.problems().isEmpty()
                    ? "§aEinstellungen neu geladen."
                    : "§eEinstellungen neu geladen, aber unvollständig: " + settings.problems().get(0));
            return true;
        }
        if (sub.equals("status")) {
            sender.sendMessage("§6QuadaLix-Minecraft §7(Spigot/Paper)");
            sender.sendMessage("§7QuadaLix: §f" + (settings.url.isEmpty() ? "nicht eingestellt" : settings.url));
            sender.sendMessage("§7Abteilung: §f" + idText(settings.departmentId)
                    + " §7Priorität: §f" + idText(settings.priorityId));
            sender.sendMessage("§7Konfiguration: " + (settings.problems().isEmpty()
                    ? "§aOK" : "§c" + settings.problems().get(0)));
            sender.sendMessage("§7Absturz-Ticket: §f" + (settings.ticketOnCrash ? "an" : "aus")
                    + " §7Herunterfahren-Ticket: §f" + (settings.ticketOnShutdown ? "an" : "aus"));
            sender.sendMessage("§7Meldung an den Proxy beim Herunterfahren: §f"
                    + (settings.announcesRestarts()
                            ? "an (" + settings.proxyNotifyHost + ":" + settings.proxyNotifyPort
                                    + ", Name " + settings.proxyNotifyName + ")" : "aus"));
            return true;
        }
        if (sub.equals("test")) {
            // Stops before scheduling anything, so an incomplete config never reaches the client.
            if (!settings.problems().isEmpty()) {
                sender.sendMessage("§cKein Test möglich: " + settings.problems().get(0));
                return true;
            }
            sender.sendMessage("§7Testticket wird angelegt …");
            Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
                public void run() {
                    Map<String, String> v = Template.vars(serverName(), "Befehl /deskhubmc test",
                            System.currentTimeMillis());
                    final TicketResult r = client.create(Template.apply(settings.subjectTest, v),
                            Template.apply(settings.messageTest, v));
                    // The result goes back to the main thread before the sender is answered.
                    Bukkit.getScheduler().runTask(BukkitPlugin.this, new Runnable() {
                        public void run() {
                            sender.sendMessage(r.ok ? "§aTicket " + r.number + " wurde angelegt."
                                    : "§cFehlgeschlagen: " + r.error);
                        }
                    });
                }
            });
            return true;
        }
        sender.sendMessage("§6/deskhubmc test §7- Testticket anlegen");
        sender.sendMessage("§6/deskhubmc status §7- Einstellungen anzeigen");
        sender.sendMessage("§6/deskhubmc reload §7- config.yml neu laden");
        // Every branch returns true, so Bukkit never adds the usage text from plugin.yml.
        return true;
    }

    /**
     * Ids of 0 or less mean no id is set and are shown as "Standard"; 3 is shown as "3".
     */
    private static String idText(int id) {
        return id > 0 ? String.valueOf(id) : "Standard";
    }
}
