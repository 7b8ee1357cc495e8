/*
 * Checks RestartNotice. build writes a line made of a tag, the URL-encoded server name, a time and
 * a fourth word tied to the secret. verify returns the decoded name or null. send returns null on
 * an OK answer and an error text for ERR, for no answer or when nobody is listening.
 */
package de.quadalix.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import de.quadalix.minecraft.HostFixture;
import org.junit.jupiter.api.Test;

class RestartNoticeTest {

    private static final String S = "geheim-geheim-geheim";

    @Test
    void builtLineVerifiesToTheServerName() {
        String line = RestartNotice.build(S, "Lobby Süd", 1000);
        String[] p = line.trim().split(" ");
        assertEquals("DHMC1 Lobby+S%C3%BCd 1000", p[0] + " " + p[1] + " " + p[2]);
        // A leading blank is accepted. A now of 61000 is exactly the 60000 window after the line's
        // time of 1000, and that still passes.
        assertEquals("Lobby Süd", RestartNotice.verify(S, " " + line, 61000, 60000));
        // Upper-casing the fourth word still verifies, and with a window of 0 a now equal to the
        // line's time passes.
        assertEquals("Lobby Süd", RestartNotice.verify(S, line.replace(p[3], p[3].toUpperCase()), 1000, 0));
    }

    @Test
    void anythingThatDoesNotMatchGivesNull() {
        String line = RestartNotice.build(S, "lobby", 100000).trim();
        String[] p = line.split(" ");
        assertNull(RestartNotice.verify("anderes-geheimnis", line, 100000, 60000));
        assertNull(RestartNotice.verify("", line, 100000, 60000));
        assertNull(RestartNotice.verify(S, line.replace("lobby", "nether"), 100000, 60000));
        // 160001 is 60001 after the line's time of 100000, one past the window, so the line counts
        // as too old.
        assertNull(RestartNotice.verify(S, line, 160001, 60000));
        assertNull(RestartNotice.verify(S, "DHMC2" + line.substring(5), 100000, 60000));
        assertNull(RestartNotice.verify(S, line + " x", 100000, 60000));
        // 1e5 is rejected although it names the same number, so the time must be written as plain
        // digits.
        assertNull(RestartNotice.verify(S, p[0] + " " + p[1] + " 1e5 " + p[3], 100000, 60000));
    }

    @Test
    void sendWantsOkFromTheProxy() throws Exception {
        assertNull(sendTo("OK\n"));
        assertEquals("Proxy hat die Meldung abgelehnt (ERR)", sendTo("ERR\n"));
        assertEquals("Proxy hat die Meldung abgelehnt (keine Antwort)", sendTo(""));
        assertNotNull(RestartNotice.send("127.0.0.1", HostFixture.freePort(), "x\n", 1000));
    }

    /**
     * A one-shot listener on a free port: its thread reads the line, writes the given answer and
     * closes, and join waits for that thread before the port is closed.
     */
    private static String sendTo(final String answer) throws Exception {
        final ServerSocket proxy = new ServerSocket(0);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Socket s = proxy.accept();
                    s.getInputStream().read(new byte[512]);
                    s.getOutputStream().write(answer.getBytes("UTF-8"));
                    s.close();
                } catch (IOException ignore) {
                    // the test fails on the answer
                }
            }
        });
        t.start();
        String result = RestartNotice.send("127.0.0.1", proxy.getLocalPort(), RestartNotice.build(S, "lobby", 1), 2000);
        t.join();
        proxy.close();
        return result;
    }
}
