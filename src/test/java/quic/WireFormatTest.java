/*
 * Checks wire encodings against fixed vectors, with no network. It covers QUIC variable-length
 * integers and the multiformats unsigned varint read through Logger, ACK frames built by QuicFrame
 * and parsed by FrameReader, transport parameters encoded and parsed by TransportParametersCodec,
 * and Initial packet keys derived by PacketKeys. Known-answer values come from the RFC 9000 and
 * RFC 9001 appendices. The other checks are round trips: what is written must read back the same
 * and leave no bytes behind.
 */
package quic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import util.Logger;

public class WireFormatTest {

    /**
     * The ff prefix keeps leading zero bytes that BigInteger would drop. Only the last
     * s.length()/2 bytes are kept, which discards the prefix and any sign byte; for example, 0105
     * becomes ff0105, whose array 00 ff 01 05 ends in 01 05.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("ff" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, b.length - s.length() / 2, b.length);
    }

    @Test
    public void varintsMatchRfc9000AndRoundTrip() {
        // RFC 9000 A.1 samples, including a non-minimal two-byte 37
        assertEquals(151288809941952652L, Logger.readVarLong(ByteBuffer.wrap(hex("c2197c5eff14e88c"))));
        assertEquals(494878333L, Logger.readVarLong(ByteBuffer.wrap(hex("9d7f3e7d"))));
        assertEquals(15293L, Logger.readVarLong(ByteBuffer.wrap(hex("7bbd"))));
        assertEquals(37, Logger.readVarint(ByteBuffer.wrap(hex("4025"))));
        // Each value sits at an edge of a QUIC varint size class. 63 fits in 1 byte and 64 needs
        // 2. 16383 and 16384 straddle 2 and 4 bytes, 2^30-1 and 2^30 straddle 4 and 8, and 2^62-1
        // is the largest value that can be encoded.
        long[] values = {0, 63, 64, 16383, 16384, (1L << 30) - 1, 1L << 30, (1L << 62) - 1};
        int[] sizes = {1, 1, 2, 2, 4, 4, 8, 8};
        for (int i = 0; i < values.length; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            Logger.writeVarint(buffer, values[i]);
            assertEquals(sizes[i], buffer.position());
            assertEquals(sizes[i], Logger.varintSize(values[i]));
            buffer.flip();
            assertEquals(values[i], Logger.readVarLong(buffer));
        }
        // 2^62 is one past the largest encodable value, so it must be refused.
        assertThrows(IllegalArgumentException.class, () -> Logger.varintSize(1L << 62));
        // multistream-select lengths are the unsigned varint of multiformats instead
        assertEquals(300, Logger.readUvarint(ByteBuffer.wrap(hex("ac02"))));
    }

    @Test
    public void ackRangesWithGapsRoundTrip() throws IOException {
        // Packet numbers 1-3, 7-9 and 20 form three runs. They read back from the top as
        // largest/smallest pairs: 20..20, 9..7 and 3..1.
        ByteBuffer buffer = ByteBuffer.wrap(QuicFrame.ack(new Long[]{1L, 2L, 3L, 7L, 8L, 9L, 20L}, 25).getPayload());
        FrameReader.AckFrame ack = FrameReader.readAckFrame(buffer.get(), buffer, 8);
        assertEquals(20, ack.getLargestAcknowledged());
        assertArrayEquals(new long[]{20, 20, 9, 7, 3, 1}, ack.getRanges());
        assertEquals(25, ack.getDelay());
        assertEquals(0, buffer.remaining());
        // frames built apart with the same content are equal
        assertEquals(QuicFrame.ack(new Long[]{1L, 2L, 3L}, 25), QuicFrame.ack(new Long[]{1L, 2L, 3L}, 25));

        // ACK_ECN: largest 5, delay 0, no further range, first range 2, ECN counts 1 2 3, then a PING
        buffer = ByteBuffer.wrap(new byte[]{0x03, 5, 0, 0, 2, 1, 2, 3, 0x01});
        // The ECN counts must be consumed as well, so the next byte read is the PING type.
        ack = FrameReader.readAckFrame(buffer.get(), buffer, 8);
        assertArrayEquals(new long[]{5, 3}, ack.getRanges());
        assertEquals(0x01, buffer.get());
    }

    @Test
    public void transportParametersRoundTrip() throws IOException {
        // The two connection ids differ in every byte, so a swap between them would fail the
        // equality checks below.
        TransportParameters sent = TransportParameters.clientDefaults(0x0102030405060708L, 0x0a0b0c0d0e0f1011L, 4,
                NetworkConfig.forLibp2p(100), new TransportParameters.VersionInformation(1, new int[]{1, 0x6b3343cf}));
        // The encoding starts with a 2-byte type and a 2-byte length, and that length must equal
        // the number of bytes after those first 4.
        byte[] encoded = TransportParametersCodec.create(1, sent, false).encode();
        assertEquals(encoded.length - 4, ByteBuffer.wrap(encoded).getShort(2));
        TransportParameters got = TransportParametersCodec.parse(1, ByteBuffer.wrap(encoded), true).getParameters();
        assertEquals(sent.getOriginalDestinationConnectionId(), got.getOriginalDestinationConnectionId());
        assertEquals(sent.getInitialSourceConnectionId(), got.getInitialSourceConnectionId());
        // Initial max data here, and the ack delay scale below, are pinned to literals instead of
        // being compared with sent.
        assertEquals(786432, got.getInitialMaxData());
        assertEquals(sent.getInitialMaxStreamDataBidiLocal(), got.getInitialMaxStreamDataBidiLocal());
        assertEquals(sent.getInitialMaxStreamDataUni(), got.getInitialMaxStreamDataUni());
        assertEquals(sent.getInitialMaxStreamsBidi(), got.getInitialMaxStreamsBidi());
        assertEquals(sent.getInitialMaxStreamsUni(), got.getInitialMaxStreamsUni());
        assertEquals(sent.getMaxIdleTimeout(), got.getMaxIdleTimeout());
        assertEquals(sent.getMaxAckDelay(), got.getMaxAckDelay());
        assertEquals(sent.getActiveConnectionIdLimit(), got.getActiveConnectionIdLimit());
        assertEquals(sent.getMaxUdpPayloadSize(), got.getMaxUdpPayloadSize());
        assertEquals(8, got.getAckDelayScale());
        assertEquals(1, got.getVersionInformation().getChosenVersion());
        assertArrayEquals(new int[]{1, 0x6b3343cf}, got.getVersionInformation().getOtherVersions());
    }

    private static void assertRejected(String parameters, int declaredLength) {
        // Builds the same 4-byte prefix, but declaredLength may disagree with the parameter bytes,
        // so both the outer length check and the per-parameter checks are exercised.
        ByteBuffer buffer = ByteBuffer.allocate(4 + parameters.length() / 2);
        buffer.putShort((short) 0x39).putShort((short) declaredLength).put(hex(parameters)).flip();
        assertThrows(IOException.class, () -> TransportParametersCodec.parse(1, buffer, true));
    }

    @Test
    public void malformedTransportParametersAreRejected() {
        assertRejected("0f020102", 4);            // initial_source_connection_id neither 4 nor 8 bytes
        assertRejected("0f0401020304", 5);        // declared extension length ends inside a parameter
        assertRejected("1103000000", 5);          // version_information not a multiple of 4
        assertRejected("01020501", 4);            // value length 2, but the varint is 1 byte
        assertRejected("0105", 2);                // value longer than the remaining bytes
        assertRejected("0003010203", 5);          // original_destination_connection_id neither 4 nor 8 bytes
    }

    @Test
    public void initialKeysMatchRfc9001AppendixA() throws Exception {
        // The destination connection id and the expected secrets, IVs and samples are the RFC 9001
        // Appendix A vectors. Client and server keys come from the same id with opposite roles.
        byte[] dcid = hex("8394c8f03e515708");
        PacketKeys client = PacketKeys.fromInitialSecret(1, dcid, true);
        PacketKeys server = PacketKeys.fromInitialSecret(1, dcid, false);
        assertArrayEquals(hex("c0002e8dc0d66b261d98970b9c675985f1c757edf601b6547f4a34acba6df9a9"), client.getSecret());
        assertArrayEquals(hex("3c1d363544c85cd2c0ab6b32a666ab4960da78f39e81119206d91afd5109689a"), server.getSecret());
        assertArrayEquals(hex("fa044b2f42a3fd3b46fb255c"), client.getIv());
        assertArrayEquals(hex("0ac1493ca1905853b0bba03e"), server.getIv());
        // hp keys, through the RFC 9001 A.2 / A.3 header protection samples
        assertArrayEquals(hex("437b9aec36"),
                Arrays.copyOf(client.headerProtectionMask(hex("d1b1c98dd7689fb8ec11d242b123dc9b")), 5));
        assertArrayEquals(hex("2ec0d8356a"),
                Arrays.copyOf(server.headerProtectionMask(hex("2cd0991cd25b0aac406a5816b6394100")), 5));
        // AEAD keys: packet protection equals AES-128-GCM under the RFC key
        assertSealsWith(client, "1f369613dd76d5467730efcbe3b1a22d");
        assertSealsWith(server, "cf3a5331653c364c88f0f379b6067e37");
    }

    private static void assertSealsWith(PacketKeys keys, String key) throws Exception {
        // The header is the additional authenticated data and the IV is used directly as the
        // nonce. The result must therefore equal plain AES-128-GCM with a 128-bit tag under the
        // given key.
        byte[] header = hex("c300000001088394c8f03e5157080000449e00000002");
        byte[] payload = "quic initial".getBytes();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "AES"), new GCMParameterSpec(128, keys.getIv()));
        cipher.updateAAD(header);
        byte[] sealed = keys.encrypt(header, keys.getIv(), payload, 0, payload.length);
        assertArrayEquals(cipher.doFinal(payload), sealed);
        // Opening the sealed bytes with the same header and IV must give back the original
        // payload.
        assertArrayEquals(payload, keys.decrypt(header, keys.getIv(), sealed, 0, sealed.length));
    }
}
