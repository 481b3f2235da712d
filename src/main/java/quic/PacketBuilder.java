package quic;

/**
 * Builds the next packet for a connection; getSpace gives its NetworkConfig.
 */
public interface PacketBuilder {

  Packet buildPacket(ServerConnection connection) throws QuicTransportException;

  NetworkConfig getSpace();
}
