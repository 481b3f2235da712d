/*
 * Contract for objects that expose a hash, with static helpers for SHA-256 and for XOR distance
 * between byte arrays.
 */
package p2p.core;

import java.math.BigInteger;
import java.security.MessageDigest;

public interface Hashed {
    byte[] getHash();

    /**
     * The result length follows arr1, and arr2 must be at least as long or indexing throws.
     * Masking with 0xff leaves the low byte unchanged, so each output byte is arr1[i] ^ arr2[i].
     */
    private static byte[] xorBytes(byte[] arr1, byte[] arr2) {
        byte[] res = new byte[arr1.length];
        for (int i = 0; i < arr1.length; i++) {
            res[i] = (byte) ((arr1[i] & 0xff) ^ (arr2[i]));
        }
        return res;
    }

    static BigInteger xorToBigInteger(byte[] arr1, byte[] arr2) {
        byte[] res = xorBytes(arr1, arr2);
        // Two's-complement reading: a leading byte of 0xFF gives a negative value.
        return new BigInteger(res);
    }

    static byte[] sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(data);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
