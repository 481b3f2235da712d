/*
 * Checked base exception for packet protection and TLS handshake failures; it carries only a
 * message.
 */
package crypto;

/**
 * A failure of packet protection or of the TLS handshake.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}
