package tls;

/**
 * Where a client engine sends its messages.
 */
public interface TlsListener {
    /**
     * The ClientHello, for the Initial level.
     */
    void sendServerHello(ServerHello message);

    /**
     * The CertificateVerify, for the Handshake level.
     */
    void sendEncryptedExtensions(EncryptedExtensions message);

    void sendCertificate(CertificateMessage message);

    void sendFinished(FinishedMessage message);
}
