/*
 * Holds an encoded Certificate message as CryptoData bytes; only code in this package can create
 * one.
 */
package tls;

/**
 * Handshake-level Certificate message of either side.
 */
public final class CertificateMessage extends CryptoData {
    CertificateMessage(byte[] bytes) {
        super(bytes);
    }
}
