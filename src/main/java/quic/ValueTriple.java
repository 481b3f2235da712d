package quic;

/**
 * Record equality compares the packet, offset and size together.
 */
record ValueTriple(OutgoingPacket key, long offset, int size) {
}
