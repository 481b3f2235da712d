/*
 * Base class for handshake messages; the constructor is package-private, and getBytes returns the
 * stored array itself, not a copy.
 */
package tls;

/**
 * One encoded handshake message, 4-byte header included, as it goes into a crypto stream.
 */
public abstract class CryptoData {
    private final byte[] bytes;

    CryptoData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
