package quic;

/**
 * Record equality compares the packet, offset and size together.
 */
record SentPacket(OutgoingPacket key, long offset, int size) {
}
