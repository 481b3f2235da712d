/*
 * A per-protocol hook that a server registers in ProtocolRegistry to build connections and supply
 * network settings.
 */
package quic;

/**
 * Creates the ProtocolConnection of each server connection that negotiated one ALPN protocol;
 * getNetworkConfig gives the NetworkConfig for that protocol.
 */
public interface ProtocolConnectionFactory {

  ProtocolConnection createConnection(ServerConnection connection) throws QuicTransportException;

  NetworkConfig getNetworkConfig();
}
