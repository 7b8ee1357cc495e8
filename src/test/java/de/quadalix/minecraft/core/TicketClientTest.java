/*
 * Runs TicketClient over HTTP against a local server. That server is either the Helpdesk class,
 * which prints each ticket it receives into a captured stream, or a hand-made handler for
 * redirects and for replies without a ticket number. The settings helper builds Settings from path
 * and value pairs through a BungeeCord Configuration, and SettingsTest reuses it. A test that
 * starts a server keeps it in the field, so stop() shuts it down afterwards.
 */
package de.quadalix.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quadalix.minecraft.HostFixture;
import de.quadalix.minecraft.bungee.BungeeConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import net.md_5.bungee.config.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.helpdesk.Helpdesk;

/** TicketClient against the helpdesk stand-in. */
class TicketClientTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Settings from path, value pairs, read as the proxy reads its config.yml. */
    static Settings settings(Object... pairs) {
        Configuration c = new Configuration();
        // Pairs alternate path and value, so an odd count fails on the last index.
        for (int i = 0; i < pairs.length; i += 2) {
            c.set((String) pairs[i], pairs[i + 1]);
        }
        return new Settings(new BungeeConfig(c));
    }

    private TicketClient helpdeskClient(String key) throws IOException {
        // Port 0 lets the system pick a free port, which the URL then reads from the running
        // server.
        server = new Helpdesk(HostFixture.KEY, HostFixture.EMAIL, new PrintStream(printed, true, "UTF-8")).start(0);
        return client("http://127.0.0.1:" + server.getAddress().getPort() + "/", key);
    }

    private static TicketClient client(String url, String key) {
        return new TicketClient(settings("quadalix.url", url, "quadalix.api-key", key,
                "quadalix.requester-email", HostFixture.EMAIL, "ticket.department-id", 3), "test");
    }

    @Test
    void createAndResolve() throws Exception {
        TicketClient client = helpdeskClient(HostFixture.KEY);
        // Umlauts, quotes, a backslash and a line break must reach the Helpdesk unchanged; it
        // prints the message lines indented by two spaces.
        TicketResult created = client.create("Grüße \"A\\B\"", "eins\nzwei");
        assertEquals("Ticket 1001", created.toString());
        assertEquals(201, created.httpCode);
        assertTrue(printed.toString("UTF-8").startsWith("Ticket 1001 angelegt: Grüße \"A\\B\" (departmentId 3)\n  eins\n  zwei"));
        assertTrue(client.resolve("1001", "wieder da").ok);
        TicketResult unknown = client.resolve("999", "wieder da");
        assertEquals(404, unknown.httpCode);
        assertEquals("Ticket 999 nicht gefunden", unknown.error);
    }

    @Test
    void wrongKeyGivesTheClientsOwnText() throws Exception {
        // This key has the same prefix and length as the valid one, but with each 0 turned into 1;
        // the Helpdesk answers 401.
        TicketResult r = helpdeskClient("dh_" + HostFixture.KEY.substring(3).replace('0', '1')).create("s", "m");
        assertEquals(401, r.httpCode);
        assertEquals("API-Schlüssel ungültig oder IP nicht freigegeben", r.error);
    }

    @Test
    void noConnectionWithIncompleteSettingsOrNobodyListening() throws Exception {
        // An empty url fails the settings check, so the call ends with code 0 and the settings
        // problem as its text.
        TicketResult incomplete = client("", HostFixture.KEY).create("s", "m");
        assertEquals("Fehler (HTTP 0): Einstellungen unvollständig: quadalix.url fehlt (z. B. https://support.example.de)",
                incomplete.toString());
        // A free port with no listener gives a refused connection, reported with code 0.
        TicketResult refused = client("http://127.0.0.1:" + HostFixture.freePort(), HostFixture.KEY).create("s", "m");
        assertEquals(0, refused.httpCode);
        assertTrue(refused.error.startsWith("keine Verbindung zu QuadaLix: ConnectException"), refused.error);
    }

    @Test
    void redirectAndReplyWithoutNumberFail() throws Exception {
        // Every reply carries a Location header. Paths under /umzug get 301, and all others get
        // 200 with a JSON body that has no ticket number.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Location", "https://example.de/");
                boolean redirect = exchange.getRequestURI().getPath().startsWith("/umzug");
                byte[] body = "{\"ok\":true}".getBytes("UTF-8");
                exchange.sendResponseHeaders(redirect ? 301 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // TicketClient does not follow the 301; it reports that code and an error instead.
        TicketResult moved = client(url + "/umzug", HostFixture.KEY).create("s", "m");
        assertEquals(301, moved.httpCode);
        assertTrue(moved.error.startsWith("Weiterleitung nicht erlaubt"));
        assertEquals("Fehler (HTTP 200): Antwort ohne Ticketnummer", client(url, HostFixture.KEY).create("s", "m").toString());
    }
}
