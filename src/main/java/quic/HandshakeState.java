/*
 * Ordered handshake stages; isBefore compares declaration order, so constant order matters.
 */
package quic;

public enum HandshakeState {
    Initial,
    HasHandshakeKeys,
    HasAppKeys,
    Confirmed;

    public boolean isBefore(HandshakeState state) {
        return ordinal() < state.ordinal();
    }
}
