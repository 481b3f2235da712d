package tls;

/**
 * A client's ClientHello (Initial level), or a server's CertificateRequest (Handshake level).
 */
public final class ServerHello extends CryptoData {
    ServerHello(byte[] bytes) {
        super(bytes);
    }
}
