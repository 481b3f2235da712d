/*
 * Holds encoded handshake bytes; only code in this package can create one.
 */
package tls;

/**
 * Handshake-level message handed to a server listener's onClientHello: the server's CertificateVerify.
 */
public final class ClientHello extends CryptoData {
    ClientHello(byte[] bytes) {
        super(bytes);
    }
}
