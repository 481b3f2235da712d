/*
 * Groups per-protocol stream and connection settings; the two factories fill in fixed values for
 * libp2p and pns that differ in buffer size, timeout and retries, while the caller supplies the
 * initial window.
 */
package quic;

import p2p.core.Protocol;

public record NetworkConfig(Protocol network, int initialWindow,
                            int maxWindow, int bufferSize, int timeout,
                            int maxPending, int retries, int queueLimit) {

    public static NetworkConfig forLibp2p(int initialWindow) {
        return new NetworkConfig(
                Protocol.libp2p, initialWindow, 786432, 1048576 / 2, 5,
                256, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }


    public static NetworkConfig forPns(int initialWindow) {
        return new NetworkConfig(
                Protocol.pns, initialWindow, 786432, 1024, 3,
                256, 3, Integer.MAX_VALUE);
    }
}
