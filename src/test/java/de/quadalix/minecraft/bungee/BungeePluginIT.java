package de.quadalix.minecraft.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quadalix.minecraft.HostFixture;
import de.quadalix.minecraft.core.RestartNotice;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The proxy jobs, with the jar in the BungeeCord stand-in; its first check comes 10 s after loading. */
class BungeePluginIT extends HostFixture {

    private static final String SECRET = "geheim-geheim-geheim";
    private static final String FAST = "monitor:\n  interval-seconds: 5\n  failures-before-ticket: 1\n"
            + "  restart-grace-minutes: 0";

    private Host proxy(int lobbyPort) throws Exception {
        return start("standin.bungee.BungeeProxy", "proxy", "lobby=127.0.0.1:" + lobbyPort);
    }

    @Test
    void startWithoutConfigCopiesTheDefaultAndCreatesNoTicket() throws Exception {
        Host host = proxy(freePort());
        host.out.await("Es werden keine Tickets angelegt, bis die config.yml stimmt:");
        assertTrue(new File(data("proxy"), "config.yml").isFile());
        host.send("dhmc test");
        host.out.await("Kein Test möglich: ");
        assertEquals("", tickets.text());
    }

    @Test
    void unreadableConfigLeavesAnEmptyOne() throws Exception {
        File config = new File(data("proxy"), "config.yml");
        config.mkdirs();
        Host host = proxy(freePort());
        host.out.await("config.yml konnte nicht gelesen werden");
        host.out.await(" - quadalix.url fehlt");
        config.delete();
        config("proxy", "monitor:\n\tinterval-seconds: 5");
        host.send("deskhubmc reload");
        host.out.await("config.yml konnte nicht gelesen werden");
        host.out.await("§eEinstellungen neu geladen, aber unvollständig: ");
    }

    @Test
    void serverThatStopsListeningGetsAnOfflineTicketResolvedWhenItIsBack() throws Exception {
        ServerSocket lobby = new ServerSocket(freePort());
        int port = lobby.getLocalPort();
        config("proxy", FAST, "  cooldown-minutes: 0", "  servers: [lobby, nether]");
        Host host = proxy(port);
        host.out.await("Proxy läuft");
        Thread.sleep(11000);
        lobby.close();
        host.out.await("monitor.servers: Server \"nether\" ist in der Proxy-Konfiguration nicht vorhanden.");
        host.send("deskhubmc status");
        host.out.await("lobby: §aonline");
        tickets.await("Ticket 1001 angelegt: [Minecraft] lobby ist offline");
        host.out.await("Ticket 1001 angelegt.");
        assertTrue(read(new File(data("proxy"), "offene-tickets.properties")).getProperty("lobby").startsWith("1001;"));
        lobby = new ServerSocket();
        lobby.setReuseAddress(true);
        lobby.bind(new InetSocketAddress("127.0.0.1", port));
        tickets.await("Ticket 1001 gelöst: Der Minecraft-Server \"lobby\" ist seit");
        host.out.await("Ticket 1001 gelöst.");
        lobby.close();
    }

    @Test
    void ticketStoredBeforeTheStartIsResolvedWhenTheServerIsBack() throws Exception {
        int port = freePort();
        config("proxy", FAST);
        Files.write(new File(data("proxy"), "offene-tickets.properties").toPath(),
                ("lobby=1001;" + (System.currentTimeMillis() - 600000)).getBytes(StandardCharsets.UTF_8));
        Host host = proxy(port);
        host.send("dhmc test");
        tickets.await("Ticket 1001 angelegt: ");
        Thread.sleep(11000);
        host.send("deskhubmc status");
        host.out.await("lobby: §coffline");
        ServerSocket lobby = new ServerSocket(port);
        tickets.await("Ticket 1001 gelöst: Der Minecraft-Server \"lobby\" ist seit");
        host.out.await("Ticket 1001 gelöst.");
        lobby.close();
    }

    @Test
    void signedNoticeOfAKnownServerHoldsItsTicketBackOthersAreRefused() throws Exception {
        int notifyPort = freePort();
        config("proxy", FAST, "  ignore-never-online: false", "  planned-restart-grace-minutes: 1",
                "  notify-bind: 127.0.0.1", "  notify-port: " + notifyPort, "  notify-secret: " + SECRET);
        Host host = proxy(freePort());
        host.out.await("Nimmt Meldungen über geplante Neustarts an (127.0.0.1:" + notifyPort + ")");
        long now = System.currentTimeMillis();
        assertNull(RestartNotice.send("127.0.0.1", notifyPort, RestartNotice.build(SECRET, "lobby", now), 2000));
        assertEquals("Proxy hat die Meldung abgelehnt (ERR)",
                RestartNotice.send("127.0.0.1", notifyPort, RestartNotice.build("falsch", "lobby", now), 2000));
        assertEquals("Proxy hat die Meldung abgelehnt (ERR)",
                RestartNotice.send("127.0.0.1", notifyPort, RestartNotice.build(SECRET, "nether", now), 2000));
        host.out.await("Meldung für den unbekannten Server \"nether\" ignoriert");
        Thread.sleep(11000);
        host.send("deskhubmc status");
        host.out.await("lobby: §coffline");
        assertEquals("", tickets.text());
    }

    @Test
    void testCommandCreatesATicket() throws Exception {
        config("proxy");
        proxy(freePort()).send("dhmc test");
        tickets.await("Ticket 1001 angelegt: [Minecraft] Testticket von BungeeCord-Proxy");
    }

    @Test
    void statusShowsTheSettingsAndNoCheckYet() throws Exception {
        config("proxy", FAST);
        Host host = proxy(freePort());
        host.send("deskhubmc status");
        host.out.await("Konfiguration: §aOK");
        host.out.await("Prüfung alle §f5 s§7, Ticket nach §f1 §7Fehlschlägen");
        host.out.await("Meldungen: §faus");
        host.out.await("Noch keine Prüfung durchgeführt.");
    }

    @Test
    void reloadReadsTheConfigAndRestartsTheListener() throws Exception {
        config("proxy");
        Host host = proxy(freePort());
        int notifyPort = freePort();
        config("proxy", "monitor:\n  notify-bind: 127.0.0.1", "  notify-port: " + notifyPort, "  notify-secret: " + SECRET);
        host.send("deskhubmc reload");
        host.out.await("Nimmt Meldungen über geplante Neustarts an (127.0.0.1:" + notifyPort + ")");
        host.out.await("§aEinstellungen neu geladen.");
    }

    @Test
    void helpForNoOrAnUnknownWord() throws Exception {
        Host host = proxy(freePort());
        host.send("deskhubmc");
        host.out.await("§6/deskhubmc status §7- Einstellungen und Serverzustand");
        host.send("dhmc abc");
        host.out.await("§6/deskhubmc test §7- Testticket anlegen");
    }
}
