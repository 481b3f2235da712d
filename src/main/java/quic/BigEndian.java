/*
 * Static helpers that pack an int into a fixed number of big-endian bytes and read one back.
 */
package quic;

/**
 * Fixed-width big-endian integers (the QUIC varints are in util.Logger).
 */
public final class BigEndian {

    private BigEndian() {
    }

    public static byte[] encode(int value, int width) {
        byte[] bytes = new byte[width];
        // Fills from the last byte backward. encode(0x0102, 3) gives 00 01 02; a width below 4
        // drops the high bytes.
        for (int i = width - 1; i >= 0; i--, value >>>= 8) {
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    public static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            // Each byte shifts the earlier ones up, so with a length above 4 the first bytes are
            // pushed out of the int.
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }
}
