/*
 * A static-only helper; isLocal is true as soon as any one of the four InetAddress range checks
 * holds.
 */
package p2p.core;

import java.net.InetAddress;

public interface AddressUtil {

    /**
     * True for wildcard, loopback, link-local and site-local (private) addresses.
     */
    static boolean isLocal(InetAddress address) {
        return address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress();
    }
}
