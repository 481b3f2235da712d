package tls;

/**
 * Handshake-level Finished message of either side.
 */
public final class FinishedMessage extends CryptoData {
    FinishedMessage(byte[] bytes) {
        super(bytes);
    }
}
