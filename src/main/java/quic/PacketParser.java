/*
 * Parses incoming packets in stages that a caller runs in order. shouldDiscard and parseType check
 * the first byte and the version, and parseConnectionId reads the destination id. Then
 * parseInitial, parseHandshake or parseApp runs with that space's receive keys. All stages advance
 * the same ByteBuffer, so each starts where the last one stopped. open removes header protection,
 * recovers the full packet number and picks the next key generation when an App phase bit changed.
 * It then decrypts with the unprotected header as associated data.
 */
package quic;

import crypto.DecryptionException;
import tls.CodecException;
import util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads packet headers and opens packets (RFC 9000 §17, RFC 9001 §5). Connection ids are 4 bytes
 * (Integer) or 8 bytes (Long).
 */
abstract class PacketParser {

    /**
     * Packets with the fixed bit (0x40) cleared are dropped.
     */
    static boolean shouldDiscard(byte first) {
        return (first & 0x40) == 0;
    }

    /**
     * Reads the version of a long header; null for another version or a type other than Initial
     * and Handshake.
     */
    static PacketNumberSpace parseType(byte first, int version, ByteBuffer buffer) {
        if ((first & 0x80) == 0) {
            // A short header has no version field, so the buffer is left untouched.
            return PacketNumberSpace.App;
        }
        // A buffer too short for the version counts as a mismatch. When four bytes exist, the
        // version is consumed either way.
        if (buffer.remaining() < 4 || buffer.getInt() != version) {
            return null;
        }
        // Bits 4-5 give the long-header type; types 1 and 3 (0-RTT and Retry) are not handled and
        // yield null.
        switch ((first & 0x30) >> 4) {
            case 0:
                return PacketNumberSpace.Initial;
            case 2:
                return PacketNumberSpace.Handshake;
            default:
                return null;
        }
    }

    /**
     * The destination id: length-prefixed in a long header, 4 bytes in a short one.
     */
    static Number parseConnectionId(PacketNumberSpace space, ByteBuffer buffer) {
        if (space == PacketNumberSpace.App) {
            // Short headers carry no id length, so the id is taken to be 4 bytes.
            return buffer.remaining() < 4 ? null : buffer.getInt();
        }
        return buffer.hasRemaining() ? readId(buffer, buffer.get() & 0xFF) : null;
    }

    private static Number readId(ByteBuffer buffer, int length) {
        // Only 4- and 8-byte ids are accepted. Any other length, or too few bytes, gives null
        // without consuming the id bytes.
        if (length == 4 && buffer.remaining() >= 4) {
            return buffer.getInt();
        }
        if (length == 8 && buffer.remaining() >= 8) {
            return buffer.getLong();
        }
        return null;
    }

    static LongHeaderPacket parseInitial(ByteBuffer buffer, Number destinationId, byte first, int start, int version, PacketKeys keys, long largestPacketNumber) throws IOException, DecryptionException {
        return parseLong(PacketNumberSpace.Initial, buffer, destinationId, first, start, version, keys, largestPacketNumber);
    }

    static LongHeaderPacket parseHandshake(ByteBuffer buffer, Number destinationId, byte first, int start, int version, PacketKeys keys, long largestPacketNumber) throws IOException, DecryptionException {
        return parseLong(PacketNumberSpace.Handshake, buffer, destinationId, first, start, version, keys, largestPacketNumber);
    }

    static LongHeaderPacket parseApp(ByteBuffer buffer, Number destinationId, byte first, int start, int version, PacketKeys keys, long largestPacketNumber) throws DecryptionException {
        // A short header has no length field, so the packet runs to the buffer's limit, and the
        // packet number starts right after the destination id.
        return open(PacketNumberSpace.App, buffer, destinationId, null, start, buffer.position(), buffer.limit(), version, keys, largestPacketNumber);
    }

    private static LongHeaderPacket parseLong(PacketNumberSpace space, ByteBuffer buffer, Number destinationId, byte first, int start, int version, PacketKeys keys, long largestPacketNumber) throws IOException, DecryptionException {
        // An unsupported source id length is caught by the combined check below, not here.
        Number sourceId = readId(buffer, buffer.get() & 0xFF);
        if (space == PacketNumberSpace.Initial) {
            int tokenLength = Logger.readVarint(buffer);
            // The token is skipped unread; a token length reaching past the limit makes position
            // throw IllegalArgumentException.
            buffer.position(buffer.position() + tokenLength);
        }
        int length = Logger.readVarint(buffer);
        if (sourceId == null || length > buffer.remaining()) {
            throw new IOException("Invalid " + space + " packet");
        }
        // The buffer now stands at the packet number, and length runs from here to the end of this
        // packet, so any coalesced packets after it stay unread.
        return open(space, buffer, destinationId, sourceId, start, buffer.position(), buffer.position() + length, version, keys, largestPacketNumber);
    }

    /**
     * Removes header protection, then decrypts [packet number end, end) and leaves the buffer at end.
     */
    private static LongHeaderPacket open(PacketNumberSpace space, ByteBuffer buffer, Number destinationId, Number sourceId, int start, int pnOffset, int end, int version, PacketKeys keys, long largestPacketNumber) throws DecryptionException {
        byte[] data = buffer.array();
        int base = buffer.arrayOffset();
        // The header protection sample is 16 bytes starting 4 past the packet number offset, so at
        // least 20 bytes must follow that offset.
        if (end - pnOffset < 20) {
            throw new DecryptionException("packet too short");
        }
        // The sample position assumes a 4-byte packet number, whatever length the packet actually
        // uses.
        byte[] mask = keys.headerProtectionMask(Arrays.copyOfRange(data, base + pnOffset + 4, base + pnOffset + 20));
        byte[] header = Arrays.copyOfRange(data, base + start, base + pnOffset + 4);
        // Long headers unmask only the low 4 bits and short headers 5, which include the key phase
        // bit.
        header[0] ^= mask[0] & ((header[0] & 0x80) != 0 ? 0x0F : 0x1F);
        int pnLength = (header[0] & 0x03) + 1;
        // The header was copied as if the number were 4 bytes long. This cuts it to the real
        // length, since exactly this header is the AEAD associated data.
        header = Arrays.copyOf(header, pnOffset - start + pnLength);
        long truncated = 0;
        for (int i = 0; i < pnLength; i++) {
            header[pnOffset - start + i] ^= mask[1 + i];
            // Unmasks each packet number byte in the copy and builds the truncated value
            // big-endian.
            truncated = truncated << 8 | (header[pnOffset - start + i] & 0xFF);
        }
        long packetNumber = decodePacketNumber(largestPacketNumber, truncated, pnLength * 8);
        // Only App packets carry a key phase. A differing bit means the peer rotated its keys, so
        // the next generation is derived to open this packet, and the keys passed in are left
        // unchanged.
        boolean keyPhaseChanged = space == PacketNumberSpace.App && (header[0] & 0x04) >> 2 != keys.keyPhaseBit();
        PacketKeys openKeys = keyPhaseChanged ? PacketKeys.nextGeneration(version, keys) : keys;
        int payloadStart = pnOffset + pnLength;
        try {
            byte[] payload = openKeys.decrypt(header, nonce(openKeys, packetNumber), data, base + payloadStart, end - payloadStart);
            // The buffer moves to the end only after decryption succeeds; a failure leaves it
            // where it was.
            buffer.position(end);
            return new LongHeaderPacket(space, version, destinationId, sourceId, packetNumber, payload, openKeys.getKeyPhase(), keyPhaseChanged);
        } catch (CodecException e) {
            // CodecException from decrypt is rethrown as DecryptionException, so callers handle
            // one failure type.
            throw new DecryptionException(e.getMessage());
        }
    }

    /**
     * RFC 9000 §A.3: the packet number closest to the next expected one.
     */
    private static long decodePacketNumber(long largest, long truncated, int bits) {
        // Example: largest 250, truncated 2, 8 bits gives expected 251, window 256, candidate 2.
        // Since 2 <= 251-128, 258 is returned. Largest 300 with truncated 5 gives candidate 261,
        // within half a window, so 261 is returned as is.
        long expected = largest + 1;
        long window = 1L << bits;
        long candidate = (expected & ~(window - 1)) | truncated;
        // The second bound keeps the result below 2^62, the packet number limit.
        if (candidate <= expected - window / 2 && candidate < (1L << 62) - window) {
            return candidate + window;
        }
        if (candidate > expected + window / 2 && candidate >= window) {
            return candidate - window;
        }
        return candidate;
    }

    /**
     * RFC 9001 §5.3: the IV with the packet number XORed into its last bytes.
     */
    static byte[] nonce(PacketKeys keys, long packetNumber) {
        byte[] nonce = keys.getIv().clone();
        for (int i = 0; i < 8; i++) {
            // The number's least significant byte meets the last IV byte, so packet number 1 flips
            // only the final IV byte.
            nonce[nonce.length - 1 - i] ^= (byte) (packetNumber >> (8 * i));
        }
        return nonce;
    }

    /**
     * RFC 9001 §5.4 for a packet with a 4-byte packet number at pnOffset.
     */
    static void protectHeader(PacketKeys keys, byte[] packet, int pnOffset) {
        // Uses the same sample and mask as open, applied to the outgoing packet in place; encode
        // passes headerLength - 4 as pnOffset.
        byte[] mask = keys.headerProtectionMask(Arrays.copyOfRange(packet, pnOffset + 4, pnOffset + 20));
        packet[0] ^= mask[0] & ((packet[0] & 0x80) != 0 ? 0x0F : 0x1F);
        for (int i = 0; i < 4; i++) {
            packet[pnOffset + i] ^= mask[1 + i];
        }
    }
}
