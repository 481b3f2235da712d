package tls;

/**
 * Where a server engine sends its messages: ServerHello (InitialMessage) for the Initial level,
 * the rest for the Handshake level.
 */
public interface HandshakeMessageListener {
    void onInitialMessage(InitialMessage message);

    void onEncryptedExtensions(EncryptedExtensions message);

    /**
     * The CertificateRequest.
     */
    void onServerHello(ServerHello message);

    void onCertificate(CertificateMessage message);

    /**
     * The CertificateVerify.
     */
    void onClientHello(ClientHello message);

    void onFinished(FinishedMessage message);
}
