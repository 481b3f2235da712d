/*
 * Tracks one side's connection ids as a thread-safe list of entries. It answers which id is in
 * use, finds entries by sequence number and counts the entries that are not retired. Entries
 * change state in place through ConnectionIdEntry.
 */
package quic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection ids of one side, starting with the entry of sequence number 0.
 */
abstract class ConnectionIdBase {
    /**
     * Copy-on-write, so lookups can iterate without locking while another thread adds entries.
     */
    private final List<ConnectionIdEntry> connectionIds = new CopyOnWriteArrayList<>();

    ConnectionIdBase(ConnectionIdEntry initial) {
        connectionIds.add(initial);
    }

    final List<ConnectionIdEntry> getConnectionIds() {
        return connectionIds;
    }

    /**
     * The id of the entry in use, or null when none is.
     */
    final Number getActiveId() {
        // If several entries are IN_USE, the first in insertion order wins.
        for (ConnectionIdEntry entry : connectionIds) {
            if (entry.getState() == ConnectionIdState.IN_USE) {
                return entry.getConnectionId();
            }
        }
        return null;
    }

    final ConnectionIdEntry getEntry(int sequenceNumber) {
        for (ConnectionIdEntry entry : connectionIds) {
            if (entry.getSequenceNumber() == sequenceNumber) {
                return entry;
            }
        }
        return null;
    }

    final int getMaxSequenceNumber() {
        // Starting at 0 makes a list holding only the initial entry report 0.
        int max = 0;
        for (ConnectionIdEntry entry : connectionIds) {
            max = Math.max(max, entry.getSequenceNumber());
        }
        return max;
    }

    final int countActive() {
        return (int) connectionIds.stream().filter(entry -> entry.getState().isActive()).count();
    }
}
