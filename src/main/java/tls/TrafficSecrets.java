package tls;

/**
 * The traffic secrets of both sides: "Local" is the handshake traffic secret, "Remote" the
 * application traffic secret of the named side.
 */
public interface TrafficSecrets {
    byte[] getClientLocalSecret();

    byte[] getServerLocalSecret();

    byte[] getClientRemoteSecret();

    byte[] getServerRemoteSecret();
}
