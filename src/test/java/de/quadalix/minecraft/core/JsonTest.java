package de.quadalix.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void quoteEscapesWhatJsonNeedsAndKeepsUmlauts() {
        assertEquals("\"a\\\"b\\\\c\\nd\\re\\tf\\u0001 Grüße\"", Json.quote("a\"b\\c\nd\re\tf\u0001 Grüße"));
    }

    @Test
    void readsTopLevelNumberAndError() {
        assertEquals("1001", Json.ticketNumber("{\"ok\":true, \"number\" : \"1001\"}"));
        assertEquals("42", Json.ticketNumber("{\"number\":42}"));
        assertEquals("Schlüssel <falsch>", Json.errorMessage("{\"error\":\"Schl\\u00fcssel \\u003cfalsch>\"}"));
        // Not at the top level, only a value, null, or cut off: none.
        assertNull(Json.ticketNumber("{\"ticket\":{\"number\":\"7\"},\"error\":\"number\"}"));
        assertNull(Json.errorMessage("{\"number\":\"7\",\"error\":null}"));
        assertNull(Json.ticketNumber("{\"number\":\"10"));
        assertNull(Json.ticketNumber("<html>Bad Gateway</html>"));
    }
}
