package de.quadalix.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenTicketsTest {

    @TempDir
    File dir;

    @Test
    void entriesSurviveANewInstanceUntilRemoved() {
        File file = new File(dir, "neu/offene-tickets.properties");
        OpenTickets tickets = new OpenTickets(file);
        tickets.put("Lobby Süd", "1001", 5000);
        tickets.put("b", "7", 1);
        OpenTickets again = new OpenTickets(file);
        assertEquals("1001", again.get("Lobby Süd"));
        assertEquals(5000, again.since("Lobby Süd"));
        again.remove("b");
        assertNull(new OpenTickets(file).get("b"));
        assertEquals(0, again.since("b"));
    }

    @Test
    void valueWithoutSemicolonIsTheNumberWithAnUnknownStart() throws Exception {
        File file = new File(dir, "offene-tickets.properties");
        Files.write(file.toPath(), "a=1001\nb=7;gestern\n".getBytes("ISO-8859-1"));
        OpenTickets tickets = new OpenTickets(file);
        assertEquals("1001", tickets.get("a"));
        assertEquals(0, tickets.since("a"));
        assertEquals("7", tickets.get("b"));
        assertEquals(0, tickets.since("b"));
    }
}
