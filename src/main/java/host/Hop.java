/*
 * Builds and parses the bytes of a relay reservation exchange. frame and line produce the
 * length-prefixed frames that Reservation.reserve writes. encode and decode turn an Address into
 * its binary multiaddr and back, with the parts in one fixed order. fromPeerIdBytes and
 * decodeBase58 turn a peer id's binary or text form into a PeerId. Varints go through Logger's
 * uvarint helpers, and failed checks throw IllegalArgumentException.
 */
package host;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import p2p.core.Address;
import p2p.core.PeerId;
import tech.lp2p.proto.Crypto;
import tech.lp2p.proto.KeyType;
import util.Logger;

/**
 * Wire pieces of libp2p's circuit relay v2 hop protocol, framed as the project's FrameDecoder
 * reads them: multistream-select lines and HopMessages, each behind its varint length. Addresses
 * travel as binary multiaddrs (/ip4 or /ip6, /udp, /quic-v1, /p2p), peer ids as identity
 * multihashes of the protobuf Ed25519 key, and in text as base58.
 */
public final class Hop {
    public static final String MULTISTREAM = "/multistream/1.0.0";
    public static final String PROTOCOL = "/libp2p/circuit/relay/0.2.0/hop";
    /**
     * Multicodec codes, written as varints ahead of each multiaddr part.
     */
    private static final int IP4 = 0x04, IP6 = 0x29, UDP = 0x0111, QUIC_V1 = 0x01cc, P2P = 0x01a5;
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private Hop() {
    }

    public static ByteBuffer frame(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: a 300-byte message gets the two-byte prefix 0xac 0x02; lengths below 128 take a
        // single byte.
        Logger.writeUvarint(out, data.length);
        out.write(data, 0, data.length);
        return ByteBuffer.wrap(out.toByteArray());
    }

    public static ByteBuffer line(String protocol) {
        // Example: MULTISTREAM plus its newline is 19 bytes, so its frame begins with 0x13.
        return frame((protocol + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only an identity multihash of an Ed25519 key is a peer id here; anything else (such as the
     * sha256 multihash of an RSA key) throws IllegalArgumentException.
     */
    public static PeerId fromPeerIdBytes(byte[] multihash) throws InvalidProtocolBufferException {
        // The second byte must equal the count of the remaining bytes. Example: a 38-byte input
        // passes only if it starts with 0x00 then 0x24, which is 36.
        Logger.checkArgument(multihash.length > 2 && multihash[0] == 0x00
                && (multihash[1] & 0xff) == multihash.length - 2, "peer id is not an identity multihash");
        Crypto.PublicKey key = Crypto.PublicKey.parseFrom(Arrays.copyOfRange(multihash, 2, multihash.length));
        Logger.checkArgument(key.getType() == KeyType.Ed25519, "peer id is not an Ed25519 key");
        return new PeerId(key.getData().toByteArray());
    }

    public static byte[] decodeBase58(String text) {
        // Each character multiplies the value by 58 and adds its digit. A leading '1' has digit 0
        // and leaves the value at zero, so it is counted as a leading zero byte. Once a nonzero
        // digit appears the value stays positive and the count stops growing.
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        for (int i = 0; i < text.length(); i++) {
            int digit = BASE58.indexOf(text.charAt(i));
            Logger.checkArgument(digit >= 0, "invalid base58 character");
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
            if (value.signum() == 0) {
                zeros++;
            }
        }
        // toByteArray may prepend a 0x00 sign byte, which is dropped. Example: "5Q" is 4·58+23 =
        // 255; toByteArray gives 0x00 0xff, and the result is the single byte 0xff. "11" gives two
        // zero bytes, and the empty string gives none.
        byte[] bytes = value.signum() == 0 ? new byte[0] : value.toByteArray();
        int sign = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return Logger.concatBytes(new byte[zeros], Arrays.copyOfRange(bytes, sign, bytes.length));
    }

    public static byte[] encode(Address address) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ip = address.getAddressBytes();
        // A 4-byte address is written as ip4; an address of any other length is written as ip6.
        Logger.writeUvarint(out, ip.length == 4 ? IP4 : IP6);
        out.write(ip, 0, ip.length);
        Logger.writeUvarint(out, UDP);
        // The port is written as two big-endian bytes, since write keeps only the low 8 bits: 4001
        // becomes 0x0f 0xa1.
        out.write(address.getPort() >> 8);
        out.write(address.getPort());
        Logger.writeUvarint(out, QUIC_V1);
        byte[] id = address.getPeerId().toPeerIdBytes();
        Logger.writeUvarint(out, P2P);
        Logger.writeUvarint(out, id.length);
        out.write(id, 0, id.length);
        return out.toByteArray();
    }

    public static Address decode(byte[] multiaddr) {
        try {
            ByteBuffer in = ByteBuffer.wrap(multiaddr);
            int code = Logger.readUvarint(in);
            // The parts must come in exactly the order encode writes them. A short input makes
            // ByteBuffer throw BufferUnderflowException, which is not wrapped.
            Logger.checkArgument(code == IP4 || code == IP6, "multiaddr has no ip4/ip6");
            byte[] ip = new byte[code == IP4 ? 4 : 16];
            in.get(ip);
            Logger.checkArgument(Logger.readUvarint(in) == UDP, "multiaddr has no udp");
            // ByteBuffer reads big-endian, and the mask makes the port unsigned: the bytes 0xff
            // 0xff give 65535 rather than -1.
            int port = in.getShort() & 0xffff;
            Logger.checkArgument(Logger.readUvarint(in) == QUIC_V1, "multiaddr has no quic-v1");
            Logger.checkArgument(Logger.readUvarint(in) == P2P, "multiaddr has no p2p");
            byte[] id = new byte[Logger.readUvarint(in)];
            in.get(id);
            return Address.of(fromPeerIdBytes(id), new InetSocketAddress(InetAddress.getByAddress(ip), port));
        } catch (InvalidProtocolBufferException | UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
