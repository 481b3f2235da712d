package tls;

/**
 * Handshake progress reported by a TlsEngine.
 */
public interface TlsCallbacks {
    /**
     * The handshake traffic secrets are known; a server's flight follows right after.
     */
    void onHandshakeKeysReady();

    /**
     * The peer's extensions: a client's ClientHello on a server, the EncryptedExtensions on a
     * client. A server may add its own extensions from here; a TLS alert thrown aborts.
     */
    void onExtensionsReceived(Encodable[] extensions);

    /**
     * The peer's Finished is verified and the application traffic secrets are known.
     */
    void onHandshakeFinished();
}
