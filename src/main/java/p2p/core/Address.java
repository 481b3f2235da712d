/*
 * Identifies a reachable peer by pairing its PeerId with raw IP bytes and a UDP port, and renders
 * the three as multiaddr text. Equality and hashing compare the byte array by content, since a
 * record's generated ones would compare the array reference.
 */
package p2p.core;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Objects;

/**
 * A peer and the IP address and UDP port it is reached at.
 */
public record Address(PeerId peerId, byte[] address, int port) {

    public static Address of(PeerId peerId, InetSocketAddress socketAddress) {
        // Keeps only the numeric address bytes and the port; the peer id comes from the caller,
        // since a socket address carries none.
        return new Address(peerId, socketAddress.getAddress().getAddress(), socketAddress.getPort());
    }

    public PeerId getPeerId() {
        return peerId;
    }

    /**
     * The raw IP address, 4 bytes for IPv4 and 16 for IPv6.
     */
    public byte[] getAddressBytes() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Address.class != o.getClass()) return false;
        Address other = (Address) o;
        return port == other.port && peerId.equals(other.peerId) && Arrays.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        // Mixes in the array content through Arrays.hashCode, so two values holding equal bytes in
        // different arrays hash alike, as equals requires.
        return 31 * Objects.hash(peerId, port) + Arrays.hashCode(address);
    }

    /**
     * The multiaddr text, e.g. /ip4/10.0.0.1/udp/4001/quic-v1/p2p/12D3KooW...
     */
    @Override
    public String toString() {
        try {
            // getByAddress accepts only 4- or 16-byte arrays; any other length raises
            // UnknownHostException, which is rethrown unchecked below.
            String host = InetAddress.getByAddress(address).getHostAddress();
            return "/" + (address.length == 4 ? "ip4" : "ip6") + "/" + host + "/udp/" + port
                    + "/quic-v1/p2p/" + peerId.toPeerId();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
