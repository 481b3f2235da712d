/*
 * Immutable message made of an Address header, a protocol version and a payload; the compact
 * constructor rejects a null header or payload and any negative version.
 */
package p2p.core;

import java.util.Objects;

import util.Logger;

public final record Envelope(Address header, short version, byte[] payload) {

    public Envelope {
        Objects.requireNonNull(header);
        Objects.requireNonNull(payload);
        Logger.require((version >= 0), "Invalid protocol");
    }

    public byte[] getPayload() {
        return payload;
    }

    public short getVersion() {
        return version;
    }
}
