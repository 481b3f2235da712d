/*
 * Decodes QUIC frame bodies from a ByteBuffer into immutable records, one static reader per frame
 * kind, with the interface serving as the common type for every record. Each reader starts at the
 * buffer's current position and advances it past the fields it consumes, so the frame type byte
 * must already have been read; readers for kinds with variants take that byte as header.
 * Variable-length integers come from Logger.readVarLong and Logger.readVarint, and length-prefixed
 * fields are checked against buffer.remaining() before allocation, failing with IOException.
 * Crypto and stream frames are Comparable by offset then length so they can be ordered for
 * reassembly.
 */
package quic;

import util.Logger;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public interface FrameReader {

    /**
     * Holds ACK ranges as flat pairs: each even index is a range's largest packet number and the
     * following odd index its smallest, with the first pair starting at largestAcknowledged.
     */
    record AckFrame(
            long[] ranges,
            long largestAcknowledged,
            int ackDelay /* millis */)
        implements FrameReader {

        /**
         * Returns the delay after readAckFrame's scaling, not the raw encoded value.
         */
        public int getDelay() {
            return ackDelay;
        }

        public long[] getRanges() {
            return ranges;
        }

        public long getLargestAcknowledged() {
            return largestAcknowledged;
        }
    }


    /**
     * closeType keeps the raw frame type byte (0x1c or 0x1d), and tlsAlertCode is -1 when the
     * error code carries no TLS alert.
     */
    record ConnectionCloseFrame(
            int closeType,
            int frameType,
            byte[] reasonBytes,
            long errorCode,
            int tlsAlertCode)
        implements FrameReader {

        public long getErrorCode() {
            return errorCode;
        }

        public String getReasonPhrase() {
            return new String(reasonBytes, StandardCharsets.UTF_8);
        }

        /**
         * Callers should check hasTlsAlert first, because the -1 sentinel makes this throw.
         */
        public long getTlsAlert() {
            if (!hasTlsAlert()) {
                throw new IllegalStateException("Close does not have a TLS error");
            }
            return tlsAlertCode;
        }

        /**
         * A close with error code 0 counts as a normal close, not an error, here and in
         * isTransportClose.
         */
        public boolean isApplicationClose() {
            return closeType == 0x1d && errorCode != 0;
        }

        public boolean isError() {
            return isTransportClose() || isApplicationClose();
        }

        public boolean hasReasonPhrase() {
            return reasonBytes != null && reasonBytes.length > 0;
        }

        public boolean hasTlsAlert() {
            return tlsAlertCode != -1;
        }

        public boolean isTransportClose() {
            return closeType == 0x1c && errorCode != 0;
        }

        @Override
        public String toString() {
            // Shows the TLS alert in place of the error code when present, and decodes the reason
            // with the platform default charset rather than UTF-8.
            return "ConnectionCloseFrame["
                    + (hasTlsAlert() ? "TLS " + tlsAlertCode : Long.valueOf(errorCode))
                    + "|" + frameType + "|"
                    + (reasonBytes != null ? new String(reasonBytes) : "-")
                    + "]";
        }
    }

    record CryptoFrame(long offset, byte[] data, int length)
        implements FrameReader, Comparable<CryptoFrame> {

        /**
         * Orders by start offset, then by length when offsets tie, e.g. (0,10) before (0,20)
         * before (5,1); equal offset and length compare as 0 even if the data differs.
         */
        public int compareRange(CryptoFrame anotherFrame) {
            // check start offset
            if (offset == anotherFrame.getOffset()) {
                // check length
                return Long.compare(length, anotherFrame.getLength());
            } 
            return Long.compare(offset, anotherFrame.getOffset());
        }

        public int getLength() {
            return length;
        }

        public long getOffset() {
            return offset;
        }

        /**
         * The end is exclusive: offset 100 and length 20 give 120, the first offset after this
         * frame.
         */
        public long getEnd() {
            return offset + length;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public int compareTo(CryptoFrame anotherFrame) {
            return compareRange(anotherFrame);
        }
    }


    record DataBlockedFrame(long limit)
        implements FrameReader {
    }


    record MaxDataFrame(long maximumData)
        implements FrameReader {

        public long getMaximumData() {
            return maximumData;
        }
    }


    record MaxStreamDataFrame(
            int streamId,
            long maximumData)
        implements FrameReader {

        public long getMaximumData() {
            return maximumData;
        }

        public int getStreamId() {
            return streamId;
        }
    }


    record MaxStreamsFrame(
            long maximumStreams,
            boolean bidi)
        implements FrameReader {

        public boolean isBidi() {
            return bidi;
        }

        public long getMaximumStreams() {
            return maximumStreams;
        }
    }


    /**
     * readNewConnectionIdFrame stores a boxed 4-byte int here.
     */
    record NewConnectionIdFrame(
            int sequenceNumber,
            int retirePriorTo,
            Number connectionId,
            byte[] statelessResetToken)
        implements FrameReader {

        public Number getConnectionId() {
            return connectionId;
        }

        public int getRetirePriorTo() {
            return retirePriorTo;
        }

        public int getSequenceNumber() {
            return sequenceNumber;
        }

        public byte[] getStatelessResetToken() {
            return statelessResetToken;
        }
    }


    record NewTokenFrame(byte[] token)
        implements FrameReader {
    }


    record PaddingFrame(int length)
        implements FrameReader {
    }


    record PathChallengeFrame(byte[] data)
        implements FrameReader {

        public byte[] getData() {
            return data;
        }
    }


    record PathResponseFrame(byte[] data)
        implements FrameReader {
    }


    record ResetStreamFrame(
            int streamId,
            long errorCode,
            long finalSize)
        implements FrameReader {

        public long getErrorCode() {
            return errorCode;
        }

        public int getStreamId() {
            return streamId;
        }
    }


    record RetireConnectionIdFrame(int sequenceNumber)
        implements FrameReader {

        public int getSequenceNumber() {
            return sequenceNumber;
        }
    }


    record StopSendingFrame(int streamId, long errorCode)
        implements FrameReader {

        public long getErrorCode() {
            return errorCode;
        }

        public int getStreamId() {
            return streamId;
        }

    }


    record StreamDataBlockedFrame(int streamId, long limit)
        implements FrameReader {
    }


    /**
     * Uses the same offset-then-length ordering and exclusive end as CryptoFrame.
     */
    record StreamFrame(int streamId, boolean fin, long offset, int length, byte[] data)
        implements FrameReader, Comparable<StreamFrame> {

        public int compareRange(StreamFrame anotherFrame) {
            // check start offset
            if (offset == anotherFrame.getOffset()) {
                // check length
                return Long.compare(length, anotherFrame.getLength());
            } 
            return Long.compare(offset, anotherFrame.getOffset());
        }

        public boolean isFin() {
            return fin;
        }

        public int getLength() {
            return length;
        }

        public long getOffset() {
            return offset;
        }

        public long getEnd() {
            return offset + length;
        }

        public byte[] getData() {
            return data;
        }

        public int getStreamId() {
            return streamId;
        }

        @Override
        public int compareTo(StreamFrame anotherFrame) {
            return compareRange(anotherFrame);
        }
    }


    record StreamsBlockedFrame(boolean bidi, int maximumStreams)
        implements FrameReader {
    }


    /**
     * Reads an ACK frame body and expands its gap and length encoding into absolute packet-number
     * ranges.
     */
    static AckFrame readAckFrame(
            byte version,
            ByteBuffer buffer,
            int ackDelayExponent)
        throws IOException {
        // 1. Largest acknowledged
        long largest = Logger.readVarLong(buffer);
        // 2. ACK Delay
        int delay = (int)Logger.readVarLong(buffer);
        // The raw delay is multiplied by ackDelayExponent and the product is divided by 1000 with
        // integer division, e.g. raw 2000 with exponent 8 gives 16000, then 16.
        delay = delay * ackDelayExponent;
        delay = delay / 1000;
        // 3. ACK Range Count
        long rangeCountValue = Logger.readVarLong(buffer);
        // every further range takes at least two bytes (gap and length)
        if (rangeCountValue < 0 || rangeCountValue > buffer.remaining() / 2) {
            throw new IOException("invalid ack range count");
        }
        // The cast cannot overflow, since the count was bounded by half the remaining bytes just
        // above.
        int rangeCount = (int)rangeCountValue;
        int lastAckBlock;
        // values are acknowledged ranges in the buffer.
        long[] ranges = new long[(rangeCount + 1) * 2];
        // 4. ACK Range #0
        lastAckBlock = Logger.readVarint(buffer);
        // index 0
        ranges[0] = largest;
        // index 1
        ranges[1] = largest - lastAckBlock;

        // Tracks the lowest packet number of the latest range; each loop step derives the next
        // range downward from it.
        long smallest = largest - lastAckBlock;
        // 5. Gap 1
        int gap;
        // 6. ACK Range 1
        int acked;
        // j points at the last filled slot, so each pass fills j+1 and j+2. Example: largest 100
        // and first range 5 give [100,95]; raw gap 1 and raw length 2 become gap 2 and acked 3,
        // giving 95-2-1=92 and 92-3+1=90, and smallest drops by 5 to 90.
        for (int i = 0, j = 1; i < rangeCount; i++) {
            // Both encoded values are incremented by one before use.
            gap = Logger.readVarint(buffer) + 1;
            acked = Logger.readVarint(buffer) + 1;

            // largest packet number of the next range
            ranges[++j] = smallest - gap - 1;
            // smallest packet number of the next range
            ranges[++j] = ranges[j - 1] - acked + 1;
            // Keeps smallest equal to the low end just written, since gap plus acked steps down
            // from the old low end to the new one.
            smallest -= gap + acked;
        }
        // 7. ECN counts of type 0x03 (ECT0, ECT1, ECN-CE) are read past and not used.
        if (version == 0x03) {
            for (int i = 0; i < 3; i++) {
                Logger.readVarLong(buffer);
            }
        }
        return new AckFrame(ranges, largest, delay);
    }


    static CryptoFrame readCryptoFrame(ByteBuffer buffer)
        throws IOException {
        long offset = Logger.readVarLong(buffer);
        int length = Logger.readVarint(buffer);
        // Checking before allocating makes a negative or oversized length fail with IOException
        // instead of a huge allocation or buffer underflow.
        if (length < 0 || length > buffer.remaining()) {
            throw new IOException("invalid crypto frame length");
        }
        byte[] data = new byte[length];
        buffer.get(data);
        return new CryptoFrame(offset, data, length);
    }


    static StreamFrame readStreamFrame(byte header, ByteBuffer buffer)
            throws IOException {
        // The low three header bits select optional fields: 0x04 offset present, 0x02 length
        // present, 0x01 final frame; e.g. header 0x0b has a length and fin with offset 0.
        boolean hasOffset = (header & 4) == 4;
        boolean hasLengthField = (header & 2) == 2;
        boolean fin = (header & 1) == 1;

        int streamId = Logger.readVarint(buffer);
        long offset = hasOffset ?
                Logger.readVarLong(buffer) :
                0;
        // Without a length field the frame runs to the buffer's limit and takes every remaining
        // byte.
        int length = hasLengthField ?
                Logger.readVarint(buffer) :
                buffer.limit() - buffer.position();
        if (length < 0 || length > buffer.remaining()) {
            throw new IOException("invalid stream frame length");
        }
        byte[] data = new byte[length];
        buffer.get(data);

        return new StreamFrame(streamId, fin, offset, length, data);
    }


    static ConnectionCloseFrame readConnectionCloseFrame(
            byte header,
            ByteBuffer buffer)
            throws IOException {
        long errorCode = Logger.readVarLong(buffer);
        int frameType = 0;
        // Only the 0x1c variant carries the triggering frame type; for 0x1d frameType stays 0.
        if (header == 0x1c) {
            frameType = Logger.readVarint(buffer);
        }

        // An absent reason keeps the shared empty array, so hasReasonPhrase reports false without
        // a null.
        byte[] reasonPhraseBytes = Logger.EMPTY_BYTES;
        int reasonPhraseLength = Logger.readVarint(buffer);
        if (reasonPhraseLength < 0 || reasonPhraseLength > buffer.remaining()) {
            throw new IOException("invalid reason phrase length");
        }
        if (reasonPhraseLength > 0) {
            reasonPhraseBytes = new byte[reasonPhraseLength];
            buffer.get(reasonPhraseBytes);
        }
        int tlsErrorCode = -1;
        // Transport error codes 0x100 to 0x1ff carry a TLS alert as the offset from 0x100, e.g.
        // 0x128 gives alert 40; other codes keep -1.
        if ((header == 0x1c) &&
            (errorCode >= 0x100) &&
            (errorCode < 0x200)) {
            tlsErrorCode = (int)(errorCode - 0x100);
        }
        return new ConnectionCloseFrame(
                header,
                frameType,
                reasonPhraseBytes,
                errorCode,
                tlsErrorCode);
    }


    static DataBlockedFrame readDataBlockedFrame(ByteBuffer buffer)
        throws IOException {
        long lim = Logger.readVarLong(buffer);
        return new DataBlockedFrame(lim);
    }


    static MaxDataFrame readMaxDataFrame(ByteBuffer buffer)
        throws IOException {
        long max = Logger.readVarLong(buffer);
        return new MaxDataFrame(max);
    }


    static MaxStreamDataFrame readMaxStreamDataFrame(ByteBuffer buffer)
        throws IOException {
        int streamId = (int)Logger.readVarLong(buffer);
        long max = Logger.readVarLong(buffer);
        return new MaxStreamDataFrame(streamId, max);
    }


    static MaxStreamsFrame readMaxStreamsFrame(byte header, ByteBuffer buffer)
            throws IOException {
        long value = Logger.readVarLong(buffer);
        // Header 0x12 marks the bidirectional limit; any other header is taken as unidirectional.
        boolean bidi = header == 0x12;
        return new MaxStreamsFrame(value, bidi);
    }


    static NewConnectionIdFrame readNewConnectionIdFrame(ByteBuffer buffer)
        throws IOException {
        int sequenceNumber = Logger.readVarint(buffer);
        int retirePriorTo = Logger.readVarint(buffer);
        // only 4-byte connection ids are supported
        byte length = buffer.get();
        // Any length other than 4 is rejected, leaving the buffer positioned just after the length
        // byte.
        if (length != 4) {
            throw new IOException("not supported length of connection id");
        }
        // The four id bytes are read as one int in the buffer's byte order and boxed when stored
        // as a Number.
        int connectionId = buffer.getInt();
        // 16-byte stateless reset token
        byte[] statelessResetToken = new byte[16];
        // ByteBuffer.get throws BufferUnderflowException, not IOException, when fewer than 16
        // bytes remain.
        buffer.get(statelessResetToken);
        return new NewConnectionIdFrame(sequenceNumber, retirePriorTo, connectionId, statelessResetToken);
    }


    static NewTokenFrame readNewTokenFrame(ByteBuffer buffer)
        throws IOException {
        int length = Logger.readVarint(buffer);
        if (length < 0 || length > buffer.remaining()) {
            throw new IOException("invalid token length");
        }
        byte[] token = new byte[length];
        buffer.get(token);
        return new NewTokenFrame(token);
    }


    static PaddingFrame readPaddingFrame(ByteBuffer buffer) {
        int length = 0;
        byte read = 0;
        // Counts consecutive zero bytes until a nonzero byte or the limit; an empty buffer yields
        // length 0.
        while (buffer.position() < buffer.limit()) {
            read = buffer.get();
            if (read == 0)
                length++;
            else
                break;
        }
        // Steps back over the nonzero byte that ended the run so the next frame reader starts at
        // it, e.g. bytes 00 00 07 give length 2 with the position left at 07.
        if (read != 0)
            ((Buffer) buffer).position(buffer.position() - 1);
        return new PaddingFrame(length);
    }


    /**
     * Path challenge and response data is a fixed 8 bytes; fewer remaining makes ByteBuffer.get
     * throw BufferUnderflowException.
     */
    static PathChallengeFrame readPathChallengeFrame(ByteBuffer buffer) {
        byte[] data = new byte[8];
        buffer.get(data);
        return new PathChallengeFrame(data);
    }


    static PathResponseFrame readPathResponseFrame(ByteBuffer buffer) {
        byte[] data = new byte[8];
        buffer.get(data);
        return new PathResponseFrame(data);
    }


    static ResetStreamFrame readResetStreamFrame(ByteBuffer buffer)
        throws IOException {
        int streamId = Logger.readVarint(buffer);
        long error = Logger.readVarLong(buffer);
        long finalSize = Logger.readVarLong(buffer);
        return new ResetStreamFrame(streamId, error, finalSize);
    }


    static RetireConnectionIdFrame readRetireConnectionIdFrame(ByteBuffer buffer)
        throws IOException {
        int sequence = Logger.readVarint(buffer);
        return new RetireConnectionIdFrame(sequence);
    }


    static StopSendingFrame readStopSendingFrame(ByteBuffer buffer)
        throws IOException {
        int streamId = Logger.readVarint(buffer);
        long error = Logger.readVarLong(buffer);
        return new StopSendingFrame(streamId, error);
    }


    static StreamDataBlockedFrame readStreamDataBlockedFrame(ByteBuffer buffer)
        throws IOException {
        int streamId = Logger.readVarint(buffer);
        long limit = Logger.readVarLong(buffer);
        return new StreamDataBlockedFrame(streamId, limit);
    }


    static StreamsBlockedFrame readStreamsBlockedFrame(
            byte header,
            ByteBuffer buffer)
            throws IOException {
        int value = (int)Logger.readVarLong(buffer);
        // Header 0x16 marks the bidirectional variant and anything else is unidirectional; the
        // cast keeps only the low 32 bits of the value.
        boolean bidi = header == 0x16;
        return new StreamsBlockedFrame(bidi, value);
    }

    /**
     * Builds the field-less ping frame, which reads nothing from a buffer.
     */
    static PingFrame newPingFrame(){ return new PingFrame(); }

    record PingFrame() implements FrameReader {
        // empty ping frame
    }

}
