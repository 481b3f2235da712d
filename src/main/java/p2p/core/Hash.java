/*
 * Pairs raw data with its 32-byte SHA-256 digest. distance XORs two digests and reads the result
 * as a signed BigInteger, so a result whose first byte has its top bit set, such as 0x80, is
 * negative.
 */
package p2p.core;

import java.math.BigInteger;

import util.Logger;

public final record Hash(byte[] digest, byte[] data) {

    public Hash {
        Logger.checkLength(digest.length, 32, "hash size must be 32");
    }

    /**
     * The digest is computed here from the data itself, so the pair always matches.
     */
    public static Hash fromData(byte[] data) {
        return new Hash(Hashed.sha256(data), data);
    }

    public static BigInteger distance(Hash hash1, Hash hash2) {
        return Hashed.xorToBigInteger(hash1.getDigest(), hash2.getDigest());
    }

    public byte[] getDigest() {
        return digest;
    }

    public byte[] getData() {
        return data;
    }

}
