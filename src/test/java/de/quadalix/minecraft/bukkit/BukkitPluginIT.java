package de.quadalix.minecraft.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quadalix.minecraft.HostFixture;
import de.quadalix.minecraft.core.RestartNotice;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The backend jobs, with the jar in the Spigot/Paper stand-in. */
class BukkitPluginIT extends HostFixture {

    private static final String NAMED = "backend:\n  server-name: Lobby";

    /** The console reads its first line once the plugin is enabled. */
    private Host backend() throws Exception {
        return start("standin.bukkit.BukkitServer", "backend", String.valueOf(freePort()));
    }

    private File file(String name) {
        return new File(data("backend"), name);
    }

    @Test
    void startWithoutConfigWritesTheDefaultAndCreatesNoTicket() throws Exception {
        Host host = backend();
        host.out.await("Es werden keine Tickets angelegt, bis die config.yml stimmt:");
        host.out.await(" - quadalix.requester-email fehlt oder ist ungültig");
        assertTrue(new String(java.nio.file.Files.readAllBytes(file("config.yml").toPath()), StandardCharsets.UTF_8)
                .contains("proxy-secret: \"\""));
        host.send("deskhubmc test");
        host.out.await("Kein Test möglich: quadalix.url fehlt");
        host.stop("stop");
        assertEquals("", tickets.text());
    }

    @Test
    void heartbeatIsWrittenAtStartEveryPeriodAndMarkedCleanAtStop() throws Exception {
        config("backend", "backend:\n  heartbeat-seconds: 2");
        Host host = backend();
        host.out.await("Server läuft");
        Properties first = read(file("lebenszeichen.properties"));
        assertEquals("true", first.getProperty("running"));
        Thread.sleep(2500);
        assertNotEquals(first.getProperty("lastBeat"), read(file("lebenszeichen.properties")).getProperty("lastBeat"));
        host.stop("stop");
        Properties last = read(file("lebenszeichen.properties"));
        assertEquals("false", last.getProperty("running"));
        assertEquals("true", last.getProperty("clean"));
    }

    @Test
    void killedServerGetsACrashTicketThatIsResolved() throws Exception {
        config("backend", NAMED);
        Host crashed = backend();
        crashed.out.await("Server läuft");
        crashed.kill();
        backend();
        tickets.await("Ticket 1001 angelegt: [Minecraft] Lobby war nicht erreichbar (Absturz oder Ausfall)");
        tickets.await("Ausfalldauer: ca. ");
        tickets.await("Ticket 1001 gelöst: Der Minecraft-Server \"Lobby\" ist seit");
    }

    @Test
    void shutdownTicketIsStoredAndResolvedAtTheNextStart() throws Exception {
        config("backend", NAMED, "  ticket-on-shutdown: true");
        backend().stop("stop");
        tickets.await("Ticket 1001 angelegt: [Minecraft] Lobby wurde heruntergefahren");
        assertTrue(read(file("offene-tickets.properties")).getProperty("Lobby").startsWith("1001;"));
        backend().out.await("Ticket 1001 gelöst.");
        tickets.await("Ticket 1001 gelöst");
        assertFalse(read(file("offene-tickets.properties")).containsKey("Lobby"));
    }

    @Test
    void storedTicketIsKeptOnAFailureAndDroppedOn404() throws Exception {
        config("backend", NAMED);
        new de.quadalix.minecraft.core.OpenTickets(file("offene-tickets.properties")).put("Lobby", "999", 1L);
        helpdesk.stop(0);
        Host host = backend();
        host.out.await("Ticket 999 konnte nicht gelöst werden: keine Verbindung");
        host.stop("stop");
        assertTrue(read(file("offene-tickets.properties")).containsKey("Lobby"));
        startHelpdesk();
        config("backend", NAMED);
        backend().out.await("Ticket 999 gibt es in QuadaLix nicht mehr, wird nicht weiter verfolgt.");
        assertFalse(read(file("offene-tickets.properties")).containsKey("Lobby"));
    }

    @Test
    void orderlyStopSendsTheSignedRestartNotice() throws Exception {
        ServerSocket proxy = new ServerSocket(0);
        proxy.setSoTimeout(30000);
        config("backend", "backend:\n  proxy-notify: 127.0.0.1:" + proxy.getLocalPort(),
                "  proxy-secret: geheim-geheim-geheim", "  proxy-server-name: lobby");
        Host host = backend();
        host.send("stop");
        Socket s = proxy.accept();
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertEquals("lobby", RestartNotice.verify("geheim-geheim-geheim", line, System.currentTimeMillis(), 60000));
        s.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
        host.out.await("Proxy über das geplante Herunterfahren informiert.");
        s.close();
        proxy.close();
    }

    @Test
    void testCommandCreatesATicket() throws Exception {
        config("backend", NAMED);
        backend().send("deskhubmc test");
        tickets.await("Ticket 1001 angelegt: [Minecraft] Testticket von Lobby");
    }

    @Test
    void statusShowsTheSettings() throws Exception {
        config("backend", "ticket:\n  priority-id: 2", NAMED, "  proxy-notify: proxy.local:25580",
                "  proxy-secret: geheim-geheim-geheim", "  proxy-server-name: lobby");
        Host host = backend();
        host.send("deskhubmc status");
        host.out.await("QuadaLix: §fhttp://127.0.0.1:");
        host.out.await("Abteilung: §fStandard §7Priorität: §f2");
        host.out.await("Konfiguration: §aOK");
        host.out.await("Absturz-Ticket: §fan §7Herunterfahren-Ticket: §faus");
        host.out.await("Herunterfahren: §fan (proxy.local:25580, Name lobby)");
    }

    @Test
    void reloadReadsTheConfigAgain() throws Exception {
        Host host = backend();
        config("backend", NAMED);
        host.send("deskhubmc reload");
        host.out.await("§aEinstellungen neu geladen.");
    }

    @Test
    void helpForNoOrAnUnknownWordAndRefusalWithoutPermission() throws Exception {
        Host host = backend();
        host.send("deskhubmc");
        host.out.await("§6/deskhubmc reload §7- config.yml neu laden");
        host.send("deskhubmc abc");
        host.out.await("§6/deskhubmc test §7- Testticket anlegen");
        host.send("/deskhubmc status");
        assertFalse(host.out.await("Dafür fehlt dir die Berechtigung (deskhubmc.admin).").contains("Spigot/Paper"));
    }
}
