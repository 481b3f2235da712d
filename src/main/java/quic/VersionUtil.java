/*
 * Flags one reserved version value and encodes versions as four bytes through BigEndian.
 */
package quic;

public interface VersionUtil {

    public static boolean isReservedVersion(int version) {
        return version == 0x70_9a_50_c4;
    }


    public static byte[] toBytes(int version) {
        return BigEndian.encode(version, 4);
    }
}
