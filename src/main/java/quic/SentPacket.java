package quic;

/**
 * Record equality compares the packet, sent time and size together.
 */
record SentPacket(OutgoingPacket key, long sentTime, int size) {
}
