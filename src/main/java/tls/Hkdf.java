package tls;

import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HKDF (RFC 5869) on the given HMAC.
 */
public final class Hkdf {
    private Hkdf() {
    }

    public static byte[] extract(Mac mac, byte[] salt, byte[] ikm) {
        init(mac, salt);
        return mac.doFinal(ikm);
    }

    public static byte[] expand(Mac mac, byte[] prk, byte[] info, int length) {
        init(mac, prk);
        byte[] okm = new byte[length];
        byte[] block = new byte[0];
        for (int offset = 0, counter = 1; offset < length; offset += block.length, counter++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) counter);
            block = mac.doFinal();
            System.arraycopy(block, 0, okm, offset, Math.min(block.length, length - offset));
        }
        return okm;
    }

    private static void init(Mac mac, byte[] key) {
        try {
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
