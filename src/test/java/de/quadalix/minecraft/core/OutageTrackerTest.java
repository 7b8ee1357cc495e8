package de.quadalix.minecraft.core;

import static de.quadalix.minecraft.core.OutageTracker.Decision.NONE;
import static de.quadalix.minecraft.core.OutageTracker.Decision.OPEN_TICKET;
import static de.quadalix.minecraft.core.OutageTracker.Decision.RECOVERED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class OutageTrackerTest {

    private static final long MIN = 60000L;

    @Test
    void ticketNeedsEnoughFailuresAndTheGraceSinceTheFirstAndRecoversOnce() {
        OutageTracker t = new OutageTracker(3, 0, false, 5);
        assertEquals(NONE, t.report("a", false, MIN));
        assertEquals(NONE, t.report("a", false, 2 * MIN));
        assertEquals(NONE, t.report("a", false, 3 * MIN));
        assertEquals(OPEN_TICKET, t.report("a", false, 6 * MIN));
        assertEquals(MIN, t.offlineSince("a"));
        assertEquals(NONE, t.report("a", false, 7 * MIN));
        assertEquals(RECOVERED, t.report("a", true, 8 * MIN));
        assertEquals(NONE, t.report("a", true, 9 * MIN));
        assertEquals(Collections.singletonMap("a", true), t.snapshot());
    }

    @Test
    void cooldownHoldsTheNextTicketBackButNotItsRecovery() {
        OutageTracker t = new OutageTracker(1, 30, false);
        assertEquals(OPEN_TICKET, t.report("a", false, 0));
        assertEquals(RECOVERED, t.report("a", true, MIN));
        assertEquals(NONE, t.report("a", false, 20 * MIN));
        assertEquals(RECOVERED, t.report("a", true, 21 * MIN));
        assertEquals(OPEN_TICKET, t.report("a", false, 40 * MIN));
    }

    @Test
    void serverNeverSeenOnlineIsIgnored() {
        OutageTracker t = new OutageTracker(1, 0, true);
        assertEquals(NONE, t.report("a", false, 0));
        assertEquals(NONE, t.report("a", true, 1));
        assertEquals(OPEN_TICKET, t.report("a", false, 2));
    }

    @Test
    void plannedWindowHoldsTheTicketBackUntilItEndsOrTheServerIsOnline() {
        OutageTracker t = new OutageTracker(1, 0, false, 0, 10);
        t.markPlanned("a", 0);
        assertTrue(t.isPlanned("a", 9 * MIN));
        assertEquals(NONE, t.report("a", false, 9 * MIN));
        assertEquals(OPEN_TICKET, t.report("a", false, 10 * MIN));
        t.markPlanned("b", 0);
        t.report("b", true, MIN);
        assertFalse(t.isPlanned("b", 2 * MIN));
        OutageTracker unplanned = new OutageTracker(1, 0, false);
        unplanned.markPlanned("a", 0);
        assertEquals(OPEN_TICKET, unplanned.report("a", false, 1));
    }
}
