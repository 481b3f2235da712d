/*
 * Holds one stream's send and receive state: written buffers are queued, then cut into stream
 * frames when the App send queue calls back through StreamLookup, limited by per-stream and
 * connection credit in FlowControl. Received frames are buffered in a sorted set and delivered in
 * offset order either to the handler piece by piece or into receivedData once the handler reports
 * complete. Window updates are queued after enough data is consumed. A fin, a reset or clearState
 * releases the response latch that awaitResponse waits on. Reset and terminate end the stream and
 * remove it from the connection.
 */
package quic;

import util.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class QuicStream {

    public enum BlockedReason {DATA_BLOCKED, STREAM_DATA_BLOCKED, NOT_BLOCKED}

    /**
     * Untyped property map used by the get, has, set and remove property methods; clearState
     * empties it.
     */
    private final ConcurrentHashMap properties = new ConcurrentHashMap();
    private final int streamId;
    private final FlowControl flowControl;
    /**
     * deliverFrames stops at the first frame past readOffset, so it expects this set's ordering to
     * put lower offsets first; a frame equal to one already held is not added.
     */
    private final SortedSet incomingFrames = new TreeSet<FrameReader.StreamFrame>();
    private final List receivedData = new ArrayList<byte[]>();
    private final Queue<ByteBuffer> outgoingData = new ConcurrentLinkedDeque<>();
    /**
     * Total bytes still queued in outgoingData and not yet put into frames; write adds,
     * buildStreamFrame subtracts.
     */
    private final AtomicInteger bufferedBytes = new AtomicInteger();
    private final PendingQueue frameSender;
    private final AtomicBoolean resetSent = new AtomicBoolean(false);
    private final AtomicBoolean closeNotified = new AtomicBoolean(false);
    private final StreamLookup lookup = new StreamLookup();
    private final FrameHandler handler;
    private final QuicConnection connection;
    private final CountDownLatch responseLatch = new CountDownLatch(1);
    private volatile boolean finalWrite = false;
    /**
     * Stream offset of the next byte to send; advances only inside the synchronized
     * buildStreamFrame.
     */
    private long sendOffset = 0;
    private volatile long resetCode = 0;
    private volatile boolean finReceived = false;
    private long readOffset = 0; // end of the contiguous data received so far
    /**
     * sendOffset at which the last blocked frame was queued, so one offset never queues two; it
     * starts at 0, so a stream blocked before sending any bytes queues none.
     */
    private long lastSentOffset;
    private final long windowUpdateThreshold;
    private long consumedBytes;
    private long lastWindowSent;

    public QuicStream(QuicConnection connection, int streamId, Function<QuicStream, FrameHandler> handler) {
        this.connection = connection;
        this.frameSender = connection.getSendState(PacketNumberSpace.App);
        this.streamId = streamId;
        this.flowControl = new FlowControl(connection, connection.getStreamWindow(this));
        // Both start at the full receive window, so each MAX_STREAM_DATA value is that window plus
        // all bytes consumed since.
        lastWindowSent = this.consumedBytes = connection.getStreamReceiveWindow();
        // With a 1,000,000-byte window the threshold is 100,000 bytes.
        windowUpdateThreshold = (long) (consumedBytes * 0.1f); // send every 10 % received
        // Applied last so the handler factory receives a stream whose fields are all set.
        this.handler = handler.apply(this);
    }

    static QuicFrame nextFrameFor(QuicStream quicStream, int size) {
        return quicStream.buildStreamFrame(size);
    }

    private boolean addFrame(FrameReader.StreamFrame frame) {
        // A frame starting before readOffset is kept if it reaches it; deliverFrames skips the
        // part already delivered.
        if (frame.getEnd() >= readOffset) {
            // Returns false on a duplicate, and receiveFrame then skips delivery.
            return incomingFrames.add(frame);
        } else {
            Logger.debug("Frame not added " + frame);
            return false;
        }
    }

    /**
     * Delivers the frames that are contiguous from the read offset, either buffering
     * them or passing them to the handler. When the fin has been received, notifies
     * the response latch or the handler.
     */
    private void deliverFrames() {
        Iterator i = incomingFrames.iterator();
        int increase = 0;
        boolean aFin = false;
        while (i.hasNext()) {
            FrameReader.StreamFrame frame = (FrameReader.StreamFrame) i.next();
            if (frame.getOffset() <= readOffset) {
                if (frame.getEnd() >= readOffset) {
                    // Only the part past readOffset is new; bytes already delivered are skipped.
                    byte[] data = frame.getOffset() == readOffset ? frame.getData()
                            : Arrays.copyOfRange(frame.getData(), (int) (readOffset - frame.getOffset()), frame.getLength());
                    increase += data.length;
                    // While the handler is not complete data streams to onPayload; once complete
                    // it is buffered for collectReceivedData.
                    if (handler.isComplete(this)) {
                        receivedData.add(data);
                    } else {
                        handler.onPayload(this, ByteBuffer.wrap(data));
                    }
                    readOffset = frame.getEnd();
                    if (frame.isFin()) {
                        aFin = true;
                    }
                }
                // A frame lying wholly inside data already delivered is dropped too.
                i.remove();
            } else {
                break; // gap before this frame, wait for the missing data
            }
        }
        if (increase > 0) {
            sendWindowUpdate(increase);
        }
        if (incomingFrames.isEmpty()) {
            // finReceived is set only when no frames remain, so a fin is not acted on while data
            // past a gap is still pending.
            finReceived = aFin;
            if (finReceived) {
                if (handler.isComplete(this)) {
                    // Counted down before onPayload, which releases awaitResponse. On a client
                    // connection, the data stays in receivedData for awaitResponse to collect.
                    responseLatch.countDown();
                    if (!connection.isClient) handler.onPayload(this, collectReceivedData());
                } else {
                    handler.onStart(this);
                }

            }
        }
    }

    private QuicFrame createResetFrame() {
        return QuicFrame.resetStream(streamId, resetCode, sendOffset);
    }

    private ByteBuffer collectReceivedData() {
        // Sized by readOffset, the total delivered; flip limits the result to the bytes actually
        // copied, so after receivedData is cleared it returns an empty buffer.
        ByteBuffer head = ByteBuffer.allocate((int)readOffset);
        for (byte[] b : (List<byte[]>) receivedData) {
            head.put(b);
        }
        receivedData.clear();
        head.flip();
        return head;
    }

    private QuicFrame createBlockedFrame() {

        QuicFrame blocked = null;
        BlockedReason blockedReason = flowControl.blockedReason();
        switch (blockedReason) {
            case STREAM_DATA_BLOCKED:
                blocked = QuicFrame.streamDataBlocked(streamId, sendOffset);
                break;
            case DATA_BLOCKED:
                blocked = QuicFrame.dataBlocked(flowControl.getConnectionLimit());
                break;
        }
        return blocked;
    }

    /**
     * Called through StreamLookup with the space left in a packet; returns null when reset, when
     * nothing is queued or when no credit is left, which ends this stream's turn.
     */
    private synchronized QuicFrame buildStreamFrame(int maxLen) {
        if (resetSent.get()) {
            return null;
        }

        if (!outgoingData.isEmpty()) {
            // A negative credit means FlowControl was reset at end of stream, so no further frames
            // are built.
            long maxSendOffset = FlowControl.availableCredit(flowControl);
            if (maxSendOffset >= 0) {
                int size = bufferedBytes.get();
                // Credit reaching sendOffset with bytes still queued means blocked; a blocked
                // frame is queued instead of data.
                if (maxSendOffset <= sendOffset && size != 0) { // blocked
                    if (this.sendOffset != lastSentOffset) {
                        lastSentOffset = this.sendOffset;
                        QuicFrame quicFrame = createBlockedFrame();
                        if (quicFrame != null) {
                            frameSender.enqueueLast(quicFrame); //blocked
                        }
                    }
                    return null;
                } else {
                    // One byte and the frame header, measured with zero data, are kept out of
                    // maxLen; for example with maxLen 1200, a 10-byte header and 5000 bytes
                    // buffered, avail is 1189.
                    int avail = Integer.min(size, (maxLen - QuicFrame.computeLength(streamId, sendOffset, 0)) - 1);
                    // reserveCredit may grant less than asked; with sendOffset 0, a limit of 1000,
                    // a large connection window and avail 1189, it grants 1000, so 1000 bytes are
                    // sent.
                    int currentSize = (int)(FlowControl.reserveCredit(flowControl, sendOffset + avail) - sendOffset);
                    if (currentSize < 0) {
                        return null;
                    }
                    int bytesToSend = Integer.min(currentSize, avail);
                    byte[] data = new byte[bytesToSend];
                    int offset = 0;
                    boolean finished = false;
                    while (offset < bytesToSend && !outgoingData.isEmpty()) {
                        ByteBuffer buffer = outgoingData.peek();
                        if (buffer != null) {
                            if (buffer.remaining() <= (bytesToSend - offset)) {
                                int capacity = buffer.remaining() + offset;
                                buffer.get(data, offset, buffer.remaining());
                                outgoingData.poll();
                                offset = capacity;
                            } else {
                                buffer.get(data, offset, bytesToSend - offset);
                                offset = bytesToSend;
                                finished = true;
                                break;
                            }
                        }
                        finished = true;
                    }
                    // finished stays false only when bytesToSend was 0 and the loop never ran.
                    if (!finished && !outgoingData.isEmpty() && finalWrite) {
                        // the loop did not run; drop an empty last buffer
                        ByteBuffer b = outgoingData.peek();
                        if (b != null && b.capacity() == 0) {
                            outgoingData.poll();
                        }
                    }

                    // sendEmptyFin leads here: its empty buffer gives bytesToSend 0, the buffer is
                    // dropped above, and a frame with no data and the fin flag is still built.
                    boolean endOfStream = outgoingData.isEmpty() && finalWrite;
                    if (offset == 0L && !endOfStream) {
                        return null; // no data in this frame
                    }
                    bufferedBytes.getAndAdd(-1 * offset);

                    // offset falls short of bytesToSend when outgoingData ran out first, so the
                    // array is trimmed to the bytes copied.
                    if(offset<bytesToSend){
                        byte[] tmpData = Arrays.copyOfRange(data, 0, offset);
                        data = tmpData;
                    }
                    QuicFrame frame = QuicFrame.stream(streamId, sendOffset, data, endOfStream);
                    sendOffset = sendOffset + offset;
                    // Data left over re-enqueues this stream so the rest goes in a later packet.
                    if (!outgoingData.isEmpty()) {
                        frameSender.enqueueWithPriority(lookup, 20);
                        connection.signalSender();
                    }
                    if (endOfStream) {
                        // After the fin is sent, credit is reset to -1, so later calls produce
                        // nothing and updateLimit ignores new limits.
                        flowControl.reset();
                    }
                    return frame;
                }
            }
        }
        return null;
    }


    /**
     * Each call adds to consumedBytes; for example with a 100,000-byte threshold, reads of 60,000
     * and then 50,000 bytes queue one MAX_STREAM_DATA after the second, carrying the window plus
     * 110,000.
     */
    private void sendWindowUpdate(int increment) {
        // Update consumed bytes
        consumedBytes += increment;
        // Track received bytes for connection-level flow control
        connection.addSentBytes(increment);
        // Only send window update if we've consumed enough data
        if (consumedBytes - lastWindowSent > windowUpdateThreshold) {
            QuicFrame update = QuicFrame.maxStreamData(streamId, consumedBytes);
            frameSender.enqueueLast(update);
            lastWindowSent = consumedBytes;
        }
    }

    public void receiveFrame(FrameReader.StreamFrame frame) {
        if (addFrame(frame)) {
            deliverFrames();
        }
    }

    public QuicConnection getConnection() {
        return connection;
    }

    public void sendEmptyFin() {
        // An empty buffer is queued because buildStreamFrame does nothing when outgoingData is
        // empty, so a fin needs an entry to ride on.
        write(true, ByteBuffer.wrap(Logger.EMPTY_BYTES));
    }

    public Object getProperty(String key){
        return properties.get(key);
    }

    public boolean hasProperty(String key){
        return properties.containsKey(key);
    }

    public void updateSendLimit(long maxData) {
        // Sending is rescheduled only when updateLimit reports the stream was stalled at its old
        // limit.
        if (flowControl.updateLimit(maxData)) {
            scheduleSend();
        }
    }

    public boolean isClientInitiated() {
        // Reads the two low bits of the ID: ID 4 is client-initiated, 5 server-initiated, and 6
        // has bit 1 set so is unidirectional.
        return (streamId & 3) == 0;
    }

    public boolean isServerInitiated() {
        return (streamId & 3) == 1;
    }

    public boolean isUnidirectional() {
        return (streamId & 2) == 2;
    }

    public void removeProperty(String s) {
        properties.remove(s);
    }


    /**
     * Writes data to the stream synchronously and waits for a response
     *
     * @param timeout time to wait for a response
     * @param buffer the data to write
     */
    public ByteBuffer awaitResponse(long timeout, ByteBuffer... buffer)
            throws InterruptedException, TimeoutException {
        // Sent as a final write; the latch is released by the fin in deliverFrames or by
        // clearState after a reset.
        write(true, buffer);
        try {
            boolean elapsed = !responseLatch.await(timeout, TimeUnit.SECONDS);
            if (elapsed) {
                // On timeout the stream is reset with code 130, which also ends it, before the
                // exception is thrown; an interrupt uses code 140.
                resetStream(130);
                throw new TimeoutException("Response timed out after " + timeout + " s");
            }
        } catch (InterruptedException e) {
            resetStream(140);
            throw new InterruptedException("Response was interrupted");
        }
        Objects.requireNonNull(receivedData, "No response defined");
        // If clearState released the latch, receivedData was emptied and an empty buffer is
        // returned.
        return collectReceivedData();
    }

    public void resetStream(long errorCode) {
        // Only the first call queues RESET_STREAM; terminate still runs on every call.
        if (!resetSent.getAndSet(true)) {
            resetCode = errorCode;
            frameSender.enqueueLast(createResetFrame());
            connection.signalSender();
        }
        terminate(errorCode);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString(){
        return "Stream " + streamId;
    }

    public void stopSending(int errorCode) {
        if(!finReceived) {
            frameSender.enqueueLast(QuicFrame.stopSending(streamId, errorCode));
            connection.signalSender();
        }
    }

    void clearState() {
        // Marks the stream as reset so buildStreamFrame returns null from now on, even though no
        // RESET_STREAM is sent from here.
        resetSent.compareAndSet(false, true);
        outgoingData.clear();
        flowControl.reset();
        properties.clear();
        receivedData.clear();
        // Counting down releases any thread blocked in awaitResponse.
        responseLatch.countDown();
        connection.removeStream(streamId);
    }

    void terminate(long errorCode) {
        if (errorCode > 0) {
            Logger.debug("Terminate (reset) Stream " + streamId + " Error code " + errorCode);
        }
        // closeNotified lets onEnd run at most once however often terminate is called.
        if (handler != null && !closeNotified.getAndSet(true)) {
            handler.onEnd(this);
        }
        clearState();
    }

    public void scheduleSend() {
        frameSender.enqueueWithPriority(lookup, 20);
    }

    /**
     * Buffers are queued as given and buildStreamFrame advances their positions, so callers must
     * not reuse them after writing.
     */
    public synchronized void write(boolean finalWrite, ByteBuffer... buffers) {
        // Each call overwrites the flag, so a later write(false) clears an earlier final write.
        // Synchronized with buildStreamFrame, so the flag and its buffers arrive together.
        this.finalWrite = finalWrite;
        for (ByteBuffer buffer : buffers) {
            outgoingData.add(buffer);
            bufferedBytes.getAndAdd(buffer.remaining());
        }
        frameSender.enqueueWithPriority(lookup, 20);
        connection.signalSender();
    }

    /**
     * Tracks per-stream credit as sentOffset against sendLimit, further capped by the
     * connection-level window; both set to -1 means the stream is finished.
     */
    private static final class FlowControl {
        private final QuicConnection connection;
        private volatile long sendLimit;
        private volatile long sentOffset;

        FlowControl(QuicConnection connection, long sendLimit) {
            this.connection = connection;
            this.sendLimit = sendLimit;
            this.sentOffset = 0;
        }

        static long availableCredit(FlowControl flowControl) {
            return flowControl.computeCredit();
        }

        static long reserveCredit(FlowControl flowControl, long offset) {
            return flowControl.reserveUpTo(offset);
        }

        /**
         * The connection window is getSampleTime() minus getBytesSent(); for example a delta of
         * 3000 with 1200 left at connection level gives 1200.
         */
        private long clampToWindow(long sentOffset, long targetOffset) {
            long delta = targetOffset - sentOffset;
            long window = connection.getSampleTime() - connection.getBytesSent();
            return delta > window ? window : delta;
        }

        private long computeCredit() {
            long currentSent = sentOffset;
            long limit = sendLimit;
            if (currentSent == -1 || limit == -1) {
                return -1;
            }
            return currentSent + clampToWindow(currentSent, limit);
        }

        /**
         * Grants min(offset minus sentOffset, clamped window), counts the grant against the
         * connection and returns the new sentOffset; a target below sentOffset throws
         * IllegalArgumentException.
         */
        private long reserveUpTo(long offset) {
            long currentSent = sentOffset;
            long limit = sendLimit;
            if (currentSent == -1 || limit == -1) {
                return -1;
            }
            long consumable = clampToWindow(currentSent, limit);
            long desired = offset - currentSent;
            long allowed = Long.min(desired, consumable);
            if (desired < 0) {
                throw new IllegalArgumentException();
            }
            connection.addBytesSent(allowed);
            sentOffset  = currentSent + allowed;
            return sentOffset;
        }

        /**
         * The stream limit is checked first, so a stream at both limits reports
         * STREAM_DATA_BLOCKED.
         */
        BlockedReason blockedReason() {
            if (sentOffset == sendLimit) {
                return BlockedReason.STREAM_DATA_BLOCKED;
            } else if (connection.getSampleTime() == connection.getBytesSent()) {
                return BlockedReason.DATA_BLOCKED;
            }
            return BlockedReason.NOT_BLOCKED;
        }

        public boolean updateLimit(long maxData) {
            boolean update = false;
            long limit = sendLimit;
            // Only raises the limit; a smaller or equal maxData, or a reset state, changes
            // nothing.
            if (limit != -1 && maxData > sendLimit && sentOffset != -1) {
                // Reports true only when the stream sat exactly at its old limit while the
                // connection still had room, the case where raising it unblocks sending.
                if (sentOffset == sendLimit && connection.getBytesSent() != connection.getSampleTime()) {
                    update = true;
                }
                sendLimit = maxData;
            }
            return update;
        }

        public long getConnectionLimit() {
            return connection.getSampleTime();
        }

        public void reset() {
            sendLimit = -1;
            sentOffset = -1;
        }
    }

    /**
     * One instance serves as the callback given to the App send queue; it is handed the available
     * size and returns the next stream frame or null.
     */
    private final class StreamLookup implements Function<Integer, QuicFrame> {
        public QuicFrame getStream(Integer size) {
            return QuicStream.nextFrameFor(QuicStream.this, size);
        }

        @Override
        public QuicFrame apply(Integer size) {
            return getStream(size);
        }
    }

}
