/*
 * Builds outgoing packets for one packet number space. Each call takes frames from the
 * PendingQueue and an ACK from the PacketNumberTracker until the room is used up. The packet
 * number counter advances only when a packet is actually returned, so empty attempts leave no gaps
 * in the numbers.
 */
package quic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Assembles the next packet of one packet number space from its send queue and ACK tracker.
 */
final class PacketAssembler {
    private final int version;
    private final PacketNumberSpace space;
    private final PendingQueue queue;
    private final PacketNumberTracker ackTracker;
    private final AtomicLong nextPacketNumber = new AtomicLong(0);

    PacketAssembler(int version, PacketNumberSpace space, PendingQueue queue, PacketNumberTracker ackTracker) {
        this.version = version;
        this.space = space;
        this.queue = queue;
        this.ackTracker = ackTracker;
    }

    /**
     * A due ACK may use the whole room; other frames also stay within the congestion allowance.
     * Returns null when there is nothing to send.
     */
    OutgoingPacket assemble(int congestionAllowance, int roomInDatagram, Number sourceId, Number destinationId) {
        // The per-packet cost before any frames: the header for these ids plus the 16-byte AEAD
        // tag.
        int overhead = OutgoingPacket.headerLength(space, sourceId, destinationId) + 16;
        int room = roomInDatagram - overhead;
        if (room <= 0) {
            return null;
        }
        long packetNumber = nextPacketNumber.get();
        List<QuicFrame> frames = new ArrayList<>();
        int ackSize = 0;
        if (ackTracker.isAckDue(space)) {
            // The predicate refuses an ACK longer than the room. When none fits, the null result
            // leaves the packet without an ACK.
            QuicFrame ack = ackTracker.tryStore(packetNumber, length -> length <= room);
            if (ack != null) {
                frames.add(ack);
                ackSize = ack.getPayloadLength();
            }
        }
        // Example: roomInDatagram 1200 for App with 4-byte ids gives overhead 25 and room 1175. An
        // allowance of 500 and a 10-byte ACK then leave 465 for other frames.
        int available = Math.min(room, congestionAllowance - overhead) - ackSize;
        PendingEntry entry;
        while (available > 0 && (entry = queue.pollWithin(available)) != null) {
            // Each action builds its frame for the space offered. A null frame adds nothing, and
            // the loop polls the next entry.
            QuicFrame frame = (QuicFrame) entry.action().apply(available);
            if (frame != null) {
                frames.add(frame);
                available -= frame.getPayloadLength();
            }
        }
        // A packet that goes out anyway also carries any ACK not yet due.
        if (ackSize == 0 && !frames.isEmpty()) {
            // Limited by the room alone, not by the congestion allowance, like the due ACK above.
            int left = room - frames.stream().mapToInt(QuicFrame::getPayloadLength).sum();
            QuicFrame ack = ackTracker.tryStore(packetNumber, length -> length <= left);
            if (ack != null) {
                frames.add(ack);
            }
        }
        if (frames.isEmpty()) {
            return null;
        }
        nextPacketNumber.incrementAndGet();
        return new OutgoingPacket(version, space, packetNumber, sourceId, destinationId, frames);
    }
}
