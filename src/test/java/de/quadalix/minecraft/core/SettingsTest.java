/*
 * Checks Settings built through TicketClientTest.settings: problems() for missing or malformed
 * values, warnings() for half-set features, clamping and trimming of values, and when restart
 * notices are sent or received.
 */
package de.quadalix.minecraft.core;

import static de.quadalix.minecraft.core.TicketClientTest.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quadalix.minecraft.HostFixture;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SettingsTest {

    private static final String SECRET = "geheim-geheim-geheim";

    @Test
    void problemsForMissingOrMalformedValues() {
        String missing = settings().problems().toString();
        assertTrue(missing.contains("url fehlt") && missing.contains("api-key fehlt") && missing.contains("email fehlt"));
        // Each value is wrong in its own way: an ftp scheme, an upper-cased key, and
        // ops@localhost, which is reported with the same "email fehlt" text as an absent address.
        String malformed = settings("quadalix.url", "ftp://x", "quadalix.api-key", HostFixture.KEY.toUpperCase(),
                "quadalix.requester-email", "ops@localhost").problems().toString();
        assertTrue(malformed.contains("mit https:// beginnen") && malformed.contains("sieht nicht wie")
                && malformed.contains("email fehlt"), malformed);
        // Surrounding blanks and both trailing slashes are stripped from the url before it is
        // stored.
        Settings ok = settings("quadalix.url", " https://support.example.de// ", "quadalix.api-key", HostFixture.KEY,
                "quadalix.requester-email", HostFixture.EMAIL);
        assertEquals(Collections.emptyList(), ok.problems());
        assertEquals("https://support.example.de", ok.url);
        assertEquals(Collections.emptyList(), ok.warnings());
    }

    @Test
    void valuesAreClampedTrimmedAndCut() {
        // %070d pads 1 to 70 characters. The expected list shows a timeout of 0 raised to 2, an
        // interval of 99999 cut to 3600, department -4 raised to 0, port 70000 cut to 65535 and
        // the name cut to 60 characters.
        Settings s = settings("quadalix.timeout-seconds", 0, "monitor.interval-seconds", 99999, "ticket.department-id", -4,
                "monitor.notify-port", 70000, "backend.server-name", String.format("%070d", 1),
                "monitor.servers", Arrays.asList(" a ", "", "a"));
        assertEquals(Arrays.asList(2, 3600, 0, 65535, 60),
                Arrays.asList(s.timeoutSeconds, s.monitorIntervalSeconds, s.departmentId, s.notifyPort, s.serverName.length()));
        // List entries are trimmed and empty ones dropped, but duplicates stay.
        assertEquals(Arrays.asList("a", "a"), s.monitorServers);
    }

    @Test
    void proxyNotifyTargetIsHostAndPortOrNothing() {
        for (String target : new String[]{" proxy.local:25580 ", "proxy.local", ":1", "proxy.local:abc", "proxy.local:65536"}) {
            Settings s = settings("backend.proxy-notify", target, "backend.proxy-secret", SECRET,
                    "backend.proxy-server-name", "lobby");
            // Only the first target ends with a blank. The others lack a port, lack a host, have a
            // non-numeric port or have port 65536, and each of them leaves the host empty and the
            // port 0.
            boolean valid = target.endsWith(" ");
            assertEquals(valid ? "proxy.local:25580" : ":0", s.proxyNotifyHost + ":" + s.proxyNotifyPort, target);
            assertEquals(valid, s.announcesRestarts(), target);
        }
    }

    @Test
    void restartNoticeSwitchesAndTheirWarnings() {
        assertTrue(settings("monitor.notify-port", 25580, "monitor.notify-secret", SECRET).listensForRestartNotices());
        // A notify port without a secret, a proxy target without a secret and server name, and an
        // http url each give a warning, with the port warning first, and both restart switches
        // stay off.
        Settings partial = settings("monitor.notify-port", 25580, "backend.proxy-notify", "h:1", "quadalix.url", "http://x");
        assertFalse(partial.listensForRestartNotices());
        assertFalse(partial.announcesRestarts());
        String w = partial.warnings().toString();
        assertTrue(w.startsWith("[monitor.notify-port ist gesetzt, aber monitor.notify-secret fehlt") && w.contains(
                ", backend.proxy-notify ist gesetzt, aber") && w.contains(", quadalix.url verwendet http"), w);
        assertTrue(settings("monitor.notify-secret", "kurz").warnings().get(0).startsWith("monitor.notify-secret ist kurz"));
    }
}
