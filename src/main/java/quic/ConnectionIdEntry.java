/*
 * A mutable holder for one connection id; everything except the sequence number may change after
 * creation.
 */
package quic;

/**
 * One connection id with its sequence number, stateless reset token and state.
 */
final class ConnectionIdEntry {
    private final int sequenceNumber;
    /**
     * Volatile, so a change made by one thread is seen without locking by threads reading through
     * the copy-on-write list.
     */
    private volatile Number connectionId;
    private volatile byte[] statelessResetToken;
    private volatile ConnectionIdState state;

    ConnectionIdEntry(int sequenceNumber, Number connectionId, byte[] statelessResetToken, ConnectionIdState state) {
        this.sequenceNumber = sequenceNumber;
        this.connectionId = connectionId;
        this.statelessResetToken = statelessResetToken;
        this.state = state;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    Number getConnectionId() {
        return connectionId;
    }

    void setConnectionId(Number connectionId) {
        this.connectionId = connectionId;
    }

    byte[] getStatelessResetToken() {
        return statelessResetToken;
    }

    void setStatelessResetToken(byte[] statelessResetToken) {
        this.statelessResetToken = statelessResetToken;
    }

    ConnectionIdState getState() {
        return state;
    }

    void setState(ConnectionIdState state) {
        this.state = state;
    }
}
