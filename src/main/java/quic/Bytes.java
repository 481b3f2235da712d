/*
 * Makes random connection ids and turns them into wire bytes. Whether the Number is an Integer or
 * a Long sets the id width.
 */
package quic;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Connection ids: 4-byte ids are Integers, 8-byte ids Longs.
 */
public abstract class Bytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static Number createId(int byteLength) {
        // Any length other than 4 yields an 8-byte Long.
        return byteLength == 4 ? (Number) RANDOM.nextInt() : (Number) RANDOM.nextLong();
    }

    public static byte[] toBytes(Number connectionId) {
        if (connectionId instanceof Integer) {
            return ByteBuffer.allocate(4).putInt(connectionId.intValue()).array();
        }
        // Every id that is not an Integer, not just a Long, is written as 8 bytes.
        return ByteBuffer.allocate(8).putLong(connectionId.longValue()).array();
    }
}
