/*
 * Holds the frames chosen for one packet and turns them into protected bytes. encode builds the
 * header and seals the joined frame payloads with the space's keys, using a nonce made from the
 * packet number. It then applies header protection to the first byte and the packet number.
 * headerLength and getSize let PacketAssembler budget room before encoding. The static predicates
 * decide whether a sent packet needs an ACK and counts toward bytes in flight.
 */
package quic;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A packet to send: long header in the Initial and Handshake spaces, short header in App, always
 * with a 4-byte packet number (RFC 9000 §17).
 */
final class OutgoingPacket {
    private final int version;
    private final PacketNumberSpace space;
    private final long packetNumber;
    private final Number sourceId;
    private final Number destinationId;
    private final List<QuicFrame> frames;

    OutgoingPacket(int version, PacketNumberSpace space, long packetNumber, Number sourceId, Number destinationId, List<QuicFrame> frames) {
        this.version = version;
        this.space = space;
        this.packetNumber = packetNumber;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.frames = frames;
    }

    static boolean isAckEliciting(OutgoingPacket packet) {
        return packet.frames.stream().anyMatch(QuicFrame::isAckEliciting);
    }

    /**
     * RFC 9002 §2: ack-eliciting packets and those with PADDING count toward bytes in flight.
     */
    static boolean countsInFlight(OutgoingPacket packet) {
        return isAckEliciting(packet) || packet.frames.stream().anyMatch(f -> f.getType() == FrameType.PaddingFrame);
    }

    /**
     * A packet without ack-eliciting frames holds nothing to send again.
     */
    boolean isExemptFromLoss() {
        return !isAckEliciting(this);
    }

    /**
     * The header size for the given ids, packet number included; the AEAD tag adds 16 more.
     */
    static int headerLength(PacketNumberSpace space, Number sourceId, Number destinationId) {
        // Counts the first byte, the destination id and the 4-byte packet number. Long headers add
        // the version, two id-length bytes, the source id and a 2-byte length; Initial adds a
        // 1-byte token length. With 4-byte ids this gives App 9, Handshake 21, Initial 22.
        int length = 1 + Bytes.toBytes(destinationId).length + 4;
        if (space != PacketNumberSpace.App) {
            length += 4 + 1 + 1 + Bytes.toBytes(sourceId).length + 2;
        }
        return space == PacketNumberSpace.Initial ? length + 1 : length;
    }

    PacketNumberSpace getPacketNumberSpace() {
        return space;
    }

    long getPacketNumber() {
        return packetNumber;
    }

    List<QuicFrame> getFrames() {
        return frames;
    }

    int getSize() {
        // Counts 16 bytes for the AEAD tag on top of the header and the frame payloads.
        return headerLength(space, sourceId, destinationId) + payloadLength() + 16;
    }

    private int payloadLength() {
        return frames.stream().mapToInt(QuicFrame::getPayloadLength).sum();
    }

    byte[] encode(PacketKeys keys) {
        int headerLength = headerLength(space, sourceId, destinationId);
        ByteBuffer header = ByteBuffer.allocate(headerLength);
        byte[] destination = Bytes.toBytes(destinationId);
        if (space == PacketNumberSpace.App) {
            // 0x43 sets the fixed bit and a packet number length field of 3, meaning 4 bytes; bit
            // 2 carries the key phase.
            header.put((byte) (0x43 | keys.keyPhaseBit() << 2));
            header.put(destination);
        } else {
            // The long form with the fixed bit and a 4-byte packet number length; the type field
            // is 0 for Initial (0xC3) and 2 for Handshake (0xE3).
            header.put((byte) (space == PacketNumberSpace.Initial ? 0xC3 : 0xE3));
            header.putInt(version);
            header.put((byte) destination.length).put(destination);
            byte[] source = Bytes.toBytes(sourceId);
            header.put((byte) source.length).put(source);
            if (space == PacketNumberSpace.Initial) {
                header.put((byte) 0); // no token
            }
            // The length covers the packet number, the frames and the tag. 0x4000 marks the
            // two-byte varint form, so the sum must stay below 16384.
            header.putShort((short) (0x4000 | (4 + payloadLength() + 16))); // 2-byte varint length
        }
        // Only the low 32 bits are written, matching the 4-byte length set in the first byte.
        header.putInt((int) packetNumber);
        ByteBuffer payload = ByteBuffer.allocate(payloadLength());
        frames.forEach(frame -> payload.put(frame.getPayload()));
        // The whole unprotected header is the associated data, so header protection has to come
        // after sealing.
        byte[] sealed = keys.encrypt(header.array(), PacketParser.nonce(keys, packetNumber), payload.array(), 0, payload.capacity());
        byte[] packet = ByteBuffer.allocate(headerLength + sealed.length).put(header.array()).put(sealed).array();
        PacketParser.protectHeader(keys, packet, headerLength - 4);
        return packet;
    }
}
