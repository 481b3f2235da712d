package tls;

/**
 * Handshake-level message: a server's EncryptedExtensions, or a client's CertificateVerify.
 */
public final class EncryptedExtensions extends CryptoData {
    EncryptedExtensions(byte[] bytes) {
        super(bytes);
    }
}
