/*
 * Content identifier wrapping a 32-byte hash; the compact constructor rejects any other length.
 * equals and hashCode compare array contents, because the record defaults would compare array
 * references.
 */
package p2p.core;

import java.util.Arrays;
import java.util.Objects;

import util.Logger;

public final record Cid(byte[] hash) implements Hashed {

    public Cid {
        Logger.require(hash.length == 32, "Invalid hash length");
    }

    /**
     * Returns the stored array itself, not a copy, so the caller shares it with this Cid.
     */
    public static byte[] toBytes(Cid instance) {
        Objects.requireNonNull(instance, "cid can not be null");
        return instance.getHash();
    }

    public static Cid fromBytes(byte[] data) {
        Objects.requireNonNull(data, "data can not be null");
        Logger.checkLength(data.length, 32, "data size must be 32");
        return new Cid(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match; since Cid is final, only another Cid passes.
        if (o == null || Cid.class != o.getClass()) return false;
        Cid cid = (Cid) o;
        return Arrays.equals(hash, cid.hash);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(hash);
    }

    @Override
    public byte[] getHash() {
        return hash;
    }
}
