/*
 * Time-limited session tied to a ticket Address and a Permit lease. expiry counts seconds since
 * the epoch, since it is scaled by 1000 before the current milliseconds are subtracted.
 */
package p2p.core;

import java.util.concurrent.TimeUnit;

public final record Session(Address ticket, Permit lease, long expiry) {

    public long getMinutesLeft() {
        // Expiry 600 seconds ahead gives 600000 ms and 10 minutes; toMinutes truncates toward
        // zero, so 30 seconds past expiry still gives 0.
        long timeValid = (expiry * 1000L) - System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toMinutes(timeValid);
    }

    public Permit getLease() {
        return lease;
    }

    public PeerId getOwner() {
        return ticket.getPeerId();
    }

    public Address getTicket() {
        return ticket;
    }

    /**
     * True only for renewable leases with under 5 whole minutes left, already-expired ones
     * included.
     */
    public boolean isExpiring() {
        return getLease().isRenewable() && getMinutesLeft() < 5;
    }
}
