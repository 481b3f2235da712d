/*
 * The immutable result of opening a packet in PacketParser: its space, header ids, full packet
 * number and plaintext frames, plus the key phase that opened it.
 */
package quic;

/**
 * A received and decrypted packet (long or short header).
 */
final class LongHeaderPacket {
    private final PacketNumberSpace space;
    private final int version;
    private final Number destinationId;
    private final Number sourceId;
    /**
     * Already expanded from the truncated wire value, using the largest packet number received.
     */
    private final long packetNumber;
    private final byte[] payload;
    private final int keyPhase;
    private final boolean keyPhaseChanged;

    LongHeaderPacket(PacketNumberSpace space, int version, Number destinationId, Number sourceId, long packetNumber,
                     byte[] payload, int keyPhase, boolean keyPhaseChanged) {
        this.space = space;
        this.version = version;
        this.destinationId = destinationId;
        this.sourceId = sourceId;
        this.packetNumber = packetNumber;
        this.payload = payload;
        this.keyPhase = keyPhase;
        this.keyPhaseChanged = keyPhaseChanged;
    }

    PacketNumberSpace getPacketNumberSpace() {
        return space;
    }

    int getVersion() {
        return version;
    }

    Number getDestinationConnectionId() {
        return destinationId;
    }

    /**
     * Source ids are 4 bytes in this project; null for a short header.
     */
    Integer getSourceConnectionId() {
        return (Integer) sourceId;
    }

    long getPacketNumber() {
        return packetNumber;
    }

    byte[] getPayload() {
        return payload;
    }

    /**
     * The key phase of the keys that opened the packet.
     */
    int getKeyPhase() {
        return keyPhase;
    }

    boolean isKeyPhaseChanged() {
        // True only for an App packet whose phase bit differed from the current receive keys, so
        // it was opened with the next key generation; setKeyPhase can then advance the receive
        // keys.
        return keyPhaseChanged;
    }
}
