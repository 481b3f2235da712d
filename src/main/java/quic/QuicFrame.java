package quic;

import records.Frame;
import util.Logger;
import util.HashUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class QuicFrame extends Frame {
    /**
     * These are built during class initialisation before RANDOM is assigned, so their factories
     * must not touch RANDOM. Both instances are shared, so their payload arrays must not be
     * modified.
     */
    public static final QuicFrame HANDSHAKE_DONE = handshakeDone();
    public static final QuicFrame PING = ping();
    private static final Random RANDOM = new SecureRandom();

    private final FrameType type;

    private final byte[] payload;

    public QuicFrame(FrameType type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * STOP_SENDING FRAME
     */
    public static QuicFrame stopSending(int streamId, long appErrorCode) {
        int length = Logger.varintSize(streamId) + 1 + Logger.varintSize(appErrorCode);
        ByteBuffer bb = ByteBuffer.allocate(length);
        bb.put((byte) 0x05);
        Logger.writeVarint(bb, streamId);
        Logger.writeVarint(bb, appErrorCode);
        return new QuicFrame(FrameType.StopSendingFrame, bb.array());
    }

    /**
     * STREAM_DATA_BLOCKED FRAME
     */
    public static QuicFrame streamDataBlocked(int streamId, long streamDataLimit) {
        int length = Logger.varintSize(streamId) + 1 + Logger.varintSize(streamDataLimit);
        ByteBuffer bb = ByteBuffer.allocate(length);
        bb.put((byte) 0x15);
        Logger.writeVarint(bb, streamId);
        Logger.writeVarint(bb, streamDataLimit);
        return new QuicFrame(FrameType.StreamDataBlockedFrame, bb.array());
    }

    /**
     * STREAM FRAME
     * <p>
     * - Type field ranges from 08 to 0f
     * - bits are named OFF, LEN, and FIN
     * - When the OFF bit is 1, the Offset field is present;
     * when the OFF bit is 0, the Offset field is absent and the Stream Data starts at an offset of 0
     * - When the LEN bit is 1, the Length field is present;
     * when the LEN bit is 0, the Length field is absent and the Stream Data field extends to the end
     * of the packet
     * - When the FIN bit is 1, the STREAM frame represents the end of the stream in the
     * corresponding direction
     */
    public static QuicFrame stream(int streamId, long streamOffset, byte[] streamData, boolean fin) {
        // Offset and Length are always written, so the buffer is sized by computeLength to match
        // that fixed layout. The size is exact, so array() returns the whole frame with no
        // trailing zeros.
        int length = computeLength(streamId, streamOffset, streamData.length);
        ByteBuffer bb = ByteBuffer.allocate(length);
        // 14 is 0x08 | OFF (0x04) | LEN (0x02); OR-ing in 1 sets FIN and gives 15.
        if (fin) {
            bb.put((byte) (14 | 1));
        } else {
            bb.put((byte) 14);
        }

        // Field order is the wire order: stream id, offset, data length, then the data.
        Logger.writeVarint(bb, streamId);
        Logger.writeVarint(bb, streamOffset);
        Logger.writeVarint(bb, streamData.length);
        bb.put(streamData);
        return new QuicFrame(FrameType.StreamFrame, bb.array());
    }

    /**
     * The 1 is the type byte. This must stay in step with the fields stream() writes, or the put
     * calls overflow the buffer.
     */
    public static int computeLength(int streamId, long streamOffset, int streamDataLength) {
        return Logger.varintSize(streamId) + 1 + Logger.varintSize(streamOffset) + Logger.varintSize(streamDataLength) + streamDataLength;
    }

    /**
     * Checks whether the frame is ack eliciting or not.
     */
    public static boolean isAckEliciting(QuicFrame frame) {
        // ACK, PADDING and CONNECTION_CLOSE never require an acknowledgement; every other type,
        // including PING, does.
        return switch (frame.getType()) {
            case AckFrame, PaddingFrame, ConnectionCloseFrame -> false;
            default -> true;
        };
    }

    @Override
    public final boolean equals(Object obj) {
        return contentEquals(obj);
    }

    @Override
    public final int hashCode() {
        return HashUtil.hash(QuicFrame.class, contents());
    }

    @Override
    public final String toString() {
        return HashUtil.format(contents(), QuicFrame.class, "type;payload");
    }

    private Object[] contents() {
        return new Object[]{type, payload};
    }

    private boolean contentEquals(Object that) {
        if (that == null) return false;
        if (QuicFrame.class != that.getClass()) return false;
        return Arrays.deepEquals(contents(), ((QuicFrame) that).contents());
    }

    /**
     * ACK FRAME
     */
    public static QuicFrame ack(Long[] priorPacketNumbers, int ackDelay) {
        // Expects packet numbers in ascending order and walks them from the end, folding each
        // consecutive run into one range. An empty array writes largest 0, first range 0 and no
        // further ranges.
        List<byte[]> rangesList = new ArrayList<>();
        int rangesLength = 0;
        long previousSmallest = 0L;
        long largestAckedValue = 0L;
        long firstRangeSmallestValue = 0L;

        int i = priorPacketNumbers.length - 1;
        int rangeCounter = 0;
        while (i >= 0) {
            // The run starts at its largest number; the inner loop lowers smallestValue while the
            // previous entry is exactly one less.
            Long current = priorPacketNumbers[i];
            long smallestValue = current;
            boolean isConsecutive = true;
            while (isConsecutive) {
                if (i - 1 >= 0) {
                    if (priorPacketNumbers[i - 1] == (smallestValue - 1)) {
                        smallestValue = priorPacketNumbers[i - 1];
                        i--;
                    } else {
                        isConsecutive = false;
                    }
                } else {
                    isConsecutive = false;
                }
            }

            long largest = 0L;
            if (rangeCounter == 0) {
                largestAckedValue = current;
                firstRangeSmallestValue = smallestValue;
                smallestValue = firstRangeSmallestValue;
            } else {

                // Gap and range length as encoded: for [1,2,3,7,8,9] the first range is 9..7, so
                // firstAckRange is 2. The next run 3..1 gives gap 7 - 3 - 2 = 2 and range length 3
                // - 1 = 2.
                int gap = (int) (previousSmallest - current - 2L);
                largest = (current - smallestValue);

                int gapBytes = Logger.varintSize(gap);
                int largestBytes = Logger.varintSize(largest);
                ByteBuffer range = ByteBuffer.allocate(gapBytes + largestBytes);
                Logger.writeVarint(range, gap);
                Logger.writeVarint(range, largest);

                byte[] array = range.array();
                rangesLength += array.length;
                rangesList.add(array);
            }

            rangeCounter++;
            i--;
            previousSmallest = smallestValue;
        }


        // Multiplies by 1000, then divides by 8 (an exponent of 3). For example, 25 becomes 3125.
        long ackDelayEncoded = (ackDelay * 1_000L) / 8;
        long firstAckRange = largestAckedValue - firstRangeSmallestValue;
        // Type byte plus four header varints plus the already encoded ranges. The ranges are
        // appended after the header in descending order.
        ByteBuffer firstHeader = ByteBuffer.allocate(Logger.varintSize(largestAckedValue)
                + 1
                + Logger.varintSize(ackDelayEncoded)
                + Logger.varintSize(rangesList.size())
                + Logger.varintSize(firstAckRange)
                + rangesLength);
        firstHeader.put((byte) 0x02);
        Logger.writeVarint(firstHeader, largestAckedValue);
        Logger.writeVarint(firstHeader, ackDelayEncoded);
        Logger.writeVarint(firstHeader, rangesList.size());
        Logger.writeVarint(firstHeader, firstAckRange);

        for (byte[] r : rangesList) {
            firstHeader.put(r);
        }

        return new QuicFrame(FrameType.AckFrame, firstHeader.array());
    }

    /**
     * CONNECTION_CLOSE FRAME
     */
    public static QuicFrame connectionCloseNoError() {
        return connectionClose(new QuicTransportException(QuicTransportException.TransportErrorCode.NO_ERROR));
    }

    /**
     * CONNECTION_CLOSE FRAME
     */
    public static QuicFrame connectionClose(QuicTransportException connectionError) {
        long errorCode = connectionError.getErrorCode();
        // A null or blank reason gives an empty reason phrase. The length is counted in UTF-8
        // bytes, not characters.
        byte[] reasonPhrase = Logger.EMPTY_BYTES;

        String reason = connectionError.getReason();
        if (reason != null && !reason.isBlank()) {
            reasonPhrase = reason.getBytes(StandardCharsets.UTF_8);
        }

        // Type 0x1c carries a triggering frame type field; 0 is written here.
        long frameType = 0L;
        ByteBuffer bb = ByteBuffer.allocate(1
                + Logger.varintSize(errorCode)
                + Logger.varintSize(frameType)
                + Logger.varintSize(reasonPhrase.length)
                + reasonPhrase.length);
        bb.put((byte) 0x1c);
        Logger.writeVarint(bb, errorCode);
        Logger.writeVarint(bb, (int) frameType);
        Logger.writeVarint(bb, reasonPhrase.length);
        bb.put(reasonPhrase);
        return new QuicFrame(FrameType.ConnectionCloseFrame, bb.array());
    }

    /**
     * CRYPTO FRAME
     *
     * @param streamOffset the byte offset in the stream for the data in this CRYPTO frame
     * @param cryptoData   the cryptographic message data
     * @return CryptoFrame
     */
    public static QuicFrame crypto(long streamOffset, byte[] cryptoData) {
        ByteBuffer bb = ByteBuffer.allocate(1
                + Logger.varintSize(streamOffset)
                + Logger.varintSize(cryptoData.length)
                + cryptoData.length);
        bb.put((byte) 0x06);
        Logger.writeVarint(bb, streamOffset);
        Logger.writeVarint(bb, cryptoData.length);
        bb.put(cryptoData);
        return new QuicFrame(FrameType.CryptoFrame, bb.array());
    }


    /**
     * DATA_BLOCKED FRAME
     */
    public static QuicFrame dataBlocked(long dataLimit) {
        ByteBuffer bb = ByteBuffer.allocate(Logger.varintSize(dataLimit) + 1);
        bb.put((byte) 0x14);
        Logger.writeVarint(bb, dataLimit);
        return new QuicFrame(FrameType.DataBlockedFrame, bb.array());
    }


    /**
     * HANDSHAKE_DONE FRAME
     */
    static QuicFrame handshakeDone() {
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put((byte) 0x1e);
        return new QuicFrame(FrameType.HandshakeDoneFrame, bb.array());
    }

    /**
     * MAX_DATA FRAME
     */
    public static QuicFrame maxData(long maximumData) {
        ByteBuffer bb = ByteBuffer.allocate(Logger.varintSize(maximumData) + 1);
        bb.put((byte) 0x10);
        Logger.writeVarint(bb, maximumData);
        return new QuicFrame(FrameType.MaxDataFrame, bb.array());
    }

    /**
     * MAX_STREAM_DATA FRAME
     */
    public static QuicFrame maxStreamData(int streamId, long maximumData) {
        ByteBuffer bb = ByteBuffer.allocate(Logger.varintSize(streamId) + 1 + Logger.varintSize(maximumData));
        bb.put((byte) 0x11);
        Logger.writeVarint(bb, streamId);
        Logger.writeVarint(bb, maximumData);
        return new QuicFrame(FrameType.MaxStreamDataFrame, bb.array());
    }

    /**
     * MAX_STREAMS FRAME
     * <p>
     * A receiver increases the limit of concurrent streams by sending a MAX_STREAMS frame that
     * contains a cumulative count of the streams the peer is permitted to open over the lifetime
     * of the connection, including streams that are currently open and streams that have been
     * closed.
     */
    public static QuicFrame maxStreams(long maximumStreams, boolean isBidirectional) {
        ByteBuffer bb = ByteBuffer.allocate(Logger.varintSize(maximumStreams) + 1);
        // 0x12 limits bidirectional streams and 0x13 limits unidirectional ones.
        bb.put((byte) (isBidirectional ? 0x12 : 0x13));
        Logger.writeVarint(bb, maximumStreams);
        return new QuicFrame(FrameType.MaxStreamsFrame, bb.array());
    }

    /**
     * NEW_CONNECTION_ID FRAME
     * <p>
     * An endpoint sends a NEW_CONNECTION_ID frame (type=0x18) to provide its peer with alternative
     * connection IDs that can be used to break linkability when migrating connections
     */
    public static QuicFrame newConnectionId(int sequenceNumber,
                                            int retirePriorTo,
                                            Integer ipv4Address) {
        // These 16 random bytes fill the stateless reset token slot at the end of the frame.
        final byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);

        ByteBuffer bb = ByteBuffer.allocate(Logger.varintSize(sequenceNumber)
                + 1
                + Logger.varintSize(retirePriorTo)
                + 1 // Length of Connection ID
                + 4 // Size of ipv4Address
                + 16); // Size of byte arrays
        bb.put((byte) 0x18);
        Logger.writeVarint(bb, sequenceNumber);
        Logger.writeVarint(bb, retirePriorTo);
        // The connection ID is 4 bytes long: the IPv4 address written big-endian. A null address
        // fails on unboxing.
        bb.put((byte) 4);
        bb.putInt(ipv4Address);
        bb.put(bytes);
        return new QuicFrame(FrameType.NewConnectionIdFrame, bb.array());
    }

    /**
     * PADDING FRAME
     */
    public static QuicFrame padding(int length) {
        // Each zero byte is itself a PADDING type byte, so the array length is the number of
        // padding bytes. A negative length throws.
        return new QuicFrame(FrameType.PaddingFrame, new byte[length]);
    }

    /**
     * PATH_RESPONSE FRAME
     */
    public static QuicFrame pathResponse(byte[] data) {
        // Type byte plus 8 data bytes. Data longer than 8 bytes overflows the buffer; shorter data
        // leaves trailing zeros.
        ByteBuffer bb = ByteBuffer.allocate(9);
        bb.put((byte) 0x1b);
        bb.put(data);
        return new QuicFrame(FrameType.PathResponseFrame, bb.array());
    }

    /**
     * PING FRAME
     */
    static QuicFrame ping() {
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put((byte) 0x01);
        return new QuicFrame(FrameType.PingFrame, bb.array());
    }

    /**
     * RESET_STREAM FRAME
     */
    public static QuicFrame resetStream(int streamId, long appProtocolErrorCode, long finalLength) {
        int length = Logger.varintSize(streamId)
                + 1
                + Logger.varintSize(appProtocolErrorCode)
                + Logger.varintSize(finalLength);
        ByteBuffer bb = ByteBuffer.allocate(length);
        bb.put((byte) 0x04);
        Logger.writeVarint(bb, streamId);
        Logger.writeVarint(bb, appProtocolErrorCode);
        Logger.writeVarint(bb, finalLength);
        return new QuicFrame(FrameType.ResetStreamFrame, bb.array());
    }

    /**
     * RETIRE_CONNECTION_ID FRAME
     * <p>
     * An endpoint sends a RETIRE_CONNECTION_ID frame (type=0x19) to indicate that it will no
     * longer use a connection ID that was issued by its peer
     */
    public static QuicFrame retireConnectionId(int sequenceNumber) {
        ByteBuffer bb = ByteBuffer.allocate(Logger.varintSize(sequenceNumber) + 1);
        bb.put((byte) 0x19);
        Logger.writeVarint(bb, sequenceNumber);
        return new QuicFrame(FrameType.RetireConnectionIdFrame, bb.array());
    }

    /**
     * Returns the internal array itself, so callers must not change it.
     */
    public byte[] getPayload() {
        return this.payload;
    }

    public int getPayloadLength() {
        return getPayload().length;
    }

    public FrameType getType() {
        return type;
    }
}
