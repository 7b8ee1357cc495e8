/*
 * Immutable outcome of one endpoint call, built only through success (a number and no error) or
 * failure (an error and no number).
 */
package de.quadalix.minecraft.core;

/** Ergebnis eines Endpunkt-Aufrufs, unabhängig von der Plattform. */
public final class TicketResult {

    public final boolean ok;
    public final String number;
    /**
     * This is 0 when no HTTP response was received, as TicketClient sets it for settings problems
     * and I/O errors.
     */
    public final int httpCode;
    public final String error;

    private TicketResult(boolean ok, String number, int httpCode, String error) {
        this.ok = ok;
        this.number = number;
        this.httpCode = httpCode;
        this.error = error;
    }

    public static TicketResult success(String number, int httpCode) {
        return new TicketResult(true, number, httpCode, null);
    }

    public static TicketResult failure(int httpCode, String error) {
        return new TicketResult(false, null, httpCode, error);
    }

    @Override
    public String toString() {
        return ok ? "Ticket " + number : "Fehler (HTTP " + httpCode + "): " + error;
    }
}
