package tls;

/**
 * The handshake and application traffic secrets of both sides.
 */
public interface TrafficSecrets {
    byte[] getClientHandshakeTrafficSecret();

    byte[] getServerHandshakeTrafficSecret();

    byte[] getClientApplicationTrafficSecret();

    byte[] getServerApplicationTrafficSecret();
}
