/*
 * Checks how Template.apply fills placeholders and where formatDuration switches units.
 */
package de.quadalix.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateTest {

    @Test
    void applyFillsKnownPlaceholdersEverywhereAndKeepsUnknownOnes() {
        Map<String, String> v = Template.vars("Lobby", "Proxy", 0);
        v.put("downtime", null);
        // {downtime}, set to null, becomes empty, while {lastSeen}, absent from the vars, stays as
        // written.
        assertEquals("Lobby Lobby/Proxy/{lastSeen}/", Template.apply("{server} {server}/{source}/{lastSeen}/{downtime}", v));
        assertEquals("", Template.apply(null, v));
    }

    @Test
    void formatDurationAtEachUnitBoundary() {
        // Units change at 90 seconds, 90 minutes and 48 hours, whole units are rounded down (90000
        // ms shows 1 minute), and a negative duration counts as zero.
        assertEquals("0 Sekunden", Template.formatDuration(-5000));
        assertEquals("89 Sekunden", Template.formatDuration(89999));
        assertEquals("1 Minuten", Template.formatDuration(90000));
        assertEquals("89 Minuten", Template.formatDuration(5399999));
        assertEquals("1 Std. 30 Min.", Template.formatDuration(5400000));
        assertEquals("47 Std. 59 Min.", Template.formatDuration(48 * 3600000L - 1));
        assertEquals("2 Tage 0 Std.", Template.formatDuration(48 * 3600000L));
    }
}
