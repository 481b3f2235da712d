package tls;

import tech.kwik.agent15.TlsConstants.HandshakeType;

/**
 * Where an extension being decoded was found.
 */
public final class ProtectionContext {
    private final HandshakeType handshakeType;

    ProtectionContext(HandshakeType handshakeType) {
        this.handshakeType = handshakeType;
    }

    public HandshakeType getHandshakeType() {
        return handshakeType;
    }
}
