package utils;

/**
 * Lower-case hexadecimal text of bytes.
 */
public final class HexEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexEncoder() {
    }

    public static String encode(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            chars[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return new String(chars);
    }
}
