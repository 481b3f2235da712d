/*
 * Typed message frame of a short type and a byte payload. ofType uses Logger.EMPTY_BYTES as the
 * payload, while of rejects a null payload.
 */
package p2p.core;

import java.util.Objects;

import util.Logger;

public final record Packet(short type, byte[] payload) {

    public static Packet ofType(short type) {
        return new Packet(type, Logger.EMPTY_BYTES);
    }

    public static Packet of(short type, byte[] data) {
        Objects.requireNonNull(data);
        return new Packet(type, data);
    }

    public byte[] getPayload() {
        return payload;
    }

    public short getType() {
        return type;
    }
}
