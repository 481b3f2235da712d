/*
 * Runs one QUIC connection over a DatagramSocket. receivePacket splits a datagram into coalesced
 * packets, decodePacket decrypts each with its space's receive keys, and parseFrames dispatches
 * frames to handlers that mostly queue replies through addFrame. A daemon sender thread loops over
 * collectOutgoing and sendPackets, waking on signalSender or on a growing timeout, and also drives
 * keep-alive PINGs and the idle timer. Closing moves the state through Closing or Draining to
 * Closed, with shutdown run at once or after three probe timeouts. Nothing is sent until
 * startSenderLoop has been called.
 */
package quic;

import crypto.CryptoException;
import crypto.DecryptionException;
import p2p.core.PeerId;
import p2p.core.Protocol;
import util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class QuicConnection extends StreamLimitManager {
    protected final AtomicReference phase = new AtomicReference<>(HandshakeState.Initial);
    /**
     * Read in parseFrames to scale ACK delays; it starts at 8.
     */
    protected final AtomicReference ackDelayExponent = new AtomicReference<>(8);
    /**
     * Largest packet number decoded so far for each space, indexed by ordinal and starting at 0.
     * decodePacket passes it to the parsers as the expected value.
     */
    private final long[] largestPacketNumbers = new long[3];
    /**
     * In milliseconds. 10,000 is only the value before startIdleTimer sets it, and it is never
     * checked before the timer is armed.
     */
    private final AtomicLong idleTimeout = new AtomicLong(10_000L);
    private final AtomicLong lastActivityTime = new AtomicLong(-1L);
    /**
     * keepAlivePending turns on periodic PINGs. keepAliveSentTime holds when the last PING was
     * queued, or when keep-alive was marked.
     */
    private final AtomicBoolean keepAlivePending = new AtomicBoolean(false);
    private final AtomicLong keepAliveSentTime = new AtomicLong(-1L);
    private final AtomicBoolean idleTimerArmed = new AtomicBoolean(false);
    /**
     * Cleared by touchActivity on each processed packet and set by updateActivity.
     */
    private final AtomicBoolean ackElicitingSentSinceReceive = new AtomicBoolean(false);
    /**
     * Counts sender waits that ended by timeout since the last send or keep-alive mark; the
     * sender's wait grows with it.
     */
    private final AtomicInteger ptoCount = new AtomicInteger(0);
    private final ReentrantLock sendLock = new ReentrantLock();
    private final Condition sendCondition;
    private final ConcurrentHashMap userData;
    private volatile boolean closed;
    private volatile ConnectionState state;
    private Consumer closeCallback;
    protected final DatagramSocket socket;
    private final InetSocketAddress remoteAddress;
    private final Thread senderThread;
    private final StepGate closeGate;
    /**
     * sentBytes and lastSentOffset both start at initialMaxData. addSentBytes queues MAX_DATA once
     * they drift apart by more than flowUpdateThreshold, which is a tenth of initialMaxData.
     */
    private long sentBytes;
    private long lastSentOffset;
    private final long flowUpdateThreshold;

    public enum ConnectionState {
        Created, Handshaking, Connected, Closing, Draining, Closed, Failed;

        /**
         * Only Closing and Draining count as terminating. A connection already Closed or Failed is
         * not treated as terminating by the checks that use this.
         */
        boolean isTerminating() {
            return this == Closing || this == Draining;
        }

        boolean isClosingOnly() {
            return this == Closing;
        }

        boolean isEstablished() {
            return this == Connected;
        }
    }

    protected QuicConnection(int version, boolean client, int initialMaxData, int initialRtt, DatagramSocket datagramSocket, InetSocketAddress inetSocketAddress) {
        super(version, client, initialRtt);
        this.userData = new ConcurrentHashMap();
        this.closed = false;
        this.state = ConnectionState.Created;
        this.closeCallback = null;
        this.closeGate = new StepGate();
        this.sendCondition = this.sendLock.newCondition();
        // Both counters start equal, so no MAX_DATA is due until bytes are added.
        this.sentBytes = this.lastSentOffset = (long)initialMaxData;
        this.flowUpdateThreshold = (long)initialMaxData / 10L;
        this.socket = datagramSocket;
        this.remoteAddress = inetSocketAddress;
        // The thread is only created here, and startSenderLoop starts it. As a daemon thread it
        // does not keep the JVM alive.
        this.senderThread = new Thread(() -> this.runSenderLoop(), "sender-loop");
        this.senderThread.setDaemon(true);
    }

    private void updateLargestPacket(PacketNumberSpace space, LongHeaderPacket packet) {
        // Only ever raises the stored value, so a reordered packet with a lower number leaves it
        // unchanged.
        if (packet.getPacketNumber() > this.largestPacketNumbers[space.ordinal()]) {
            this.largestPacketNumbers[space.ordinal()] = packet.getPacketNumber();
        }

    }

    private static String describeError(FrameReader.ConnectionCloseFrame cc) {
        // Builds the log text from the frame's kind. A transport close gives a TLS alert or a
        // transport error code, and an application close gives an application error code. Either
        // is followed by ": reason" when a reason phrase is present, and a frame of neither kind
        // gives an empty string.
        if (cc.isTransportClose()) {
            String detail = "";
            if (cc.hasTlsAlert()) {
                if (cc.hasReasonPhrase()) {
                    detail = ": " + cc.getReasonPhrase();
                }

                return "TLS error " + cc.getTlsAlert() + detail;
            } else {
                if (cc.hasReasonPhrase()) {
                    detail = ": " + cc.getReasonPhrase();
                }

                return "transport error " + cc.getErrorCode() + detail;
            }
        } else if (cc.isApplicationClose()) {
            String detail = "";
            if (cc.hasReasonPhrase()) {
                detail = ": " + cc.getReasonPhrase();
            }

            return "application protocol error " + cc.getErrorCode() + detail;
        } else {
            return "";
        }
    }

    private void enterDraining() {
        this.setState(QuicConnection.ConnectionState.Draining);
        // Draining ends with shutdown after three probe timeouts, run on a separate thread.
        this.scheduleDrainingEnd(this.getProbeTimeout());
    }

    private boolean enterDrainingIfOpen() {
        // Returns false and changes nothing if the connection is already Closing or Draining, so a
        // repeated stateless reset does not reschedule the end.
        if (this.state.isTerminating()) {
            return false;
        } else {
            this.resetSendStates();
            this.enterDraining();
            return true;
        }
    }

    private void resendConnectionClose(PacketNumberSpace space) {
        this.closeGate.arrive(() -> this.sendConnectionClose(space));
    }

    private void sendKeepAliveIfNeeded() {
        // A PING is queued at most once per 5,000 ms. After markKeepAlive the first PING also
        // waits the full 5 s, because marking sets the sent time.
        if (this.keepAlivePending.get() && System.currentTimeMillis() > this.keepAliveSentTime.get() + 5000L) {
            this.addFrame(PacketNumberSpace.App, QuicFrame.PING);
            this.keepAliveSentTime.set(System.currentTimeMillis());
        }

    }

    private static FrameHandler wrapHandler(FrameHandler handler, QuicStream stream) {
        // Returns the handler as given; the stream is not used.
        return handler;
    }

    private void sendConnectionClose(PacketNumberSpace space) {
        this.addFrame(space, QuicFrame.connectionCloseNoError());
    }

    private void touchActivity() {
        // Called for each processed incoming packet. It refreshes the idle clock while the timer
        // is armed and allows one timer refresh on the next ack-eliciting send.
        if (this.idleTimerArmed.get()) {
            this.lastActivityTime.set(System.currentTimeMillis());
        }
        this.ackElicitingSentSinceReceive.set(false);

    }

    private void runSenderLoop() {
        // Each round sends everything that is ready, may queue a keep-alive, checks idle time,
        // then sleeps until signalled or timed out. Any Throwable ends the loop for good. The
        // interrupt from markClosing arrives with closed already true, so onError is skipped.
        try {
            while(!this.closed) {
                this.startPacers();
                this.flushPackets();
                this.sendKeepAliveIfNeeded();
                this.checkIdleTimeout();
                this.sendLock.lock();

                try {
                    // Back off the wait interval while nothing gets sent
                    int timeoutMs = Math.min((this.ptoCount.get() + 1) * 26, 5000);
                    // Waits start at 26 ms and grow by 26 ms per timed-out wait, so ptoCount 3
                    // gives 104 ms. The wait is capped at 5,000 ms from ptoCount 192 on. A signal
                    // ends the wait without raising the count.
                    if (!this.sendCondition.await((long)timeoutMs, TimeUnit.MILLISECONDS)) {
                        this.ptoCount.incrementAndGet();
                    }
                } finally {
                    this.sendLock.unlock();
                }
            }
        } catch (Throwable e) {
            if (!this.closed) {
                this.onError(e);
            }
        }

    }

    private void scheduleDrainingEnd(int delayMs) {
        // Each call makes its own single-thread executor. shutdown() refuses new tasks, but under
        // the default policy the delayed shutdown still runs and the thread exits afterwards.
        ScheduledExecutorService drainingExecutor = Executors.newSingleThreadScheduledExecutor();
        drainingExecutor.schedule(this::shutdown, (long)delayMs * 3L, TimeUnit.MILLISECONDS);
        drainingExecutor.shutdown();
    }

    private void sendPackets(List packets) throws IOException {
        Iterator iterator = packets.iterator();

        while(iterator.hasNext()) {
            OutgoingPacket packet = (OutgoingPacket)iterator.next();
            // A packet whose space has no send keys is skipped, neither sent nor tracked.
            PacketKeys keys = this.getSendKeys(packet.getPacketNumberSpace());
            if (keys != null) {
                byte[] data = packet.encode(keys);
                DatagramPacket dp = new DatagramPacket(data, data.length, this.remoteAddress.getAddress(), this.remoteAddress.getPort());
                // The timestamp is taken before the send and also feeds the idle timer. The packet
                // is tracked before it leaves, so an early ACK always finds it.
                long now = System.currentTimeMillis();
                this.sendPacket(packet, now, data.length);
                this.socket.send(dp);
                // Any successful send resets the backoff, so the next wait is short again.
                this.ptoCount.set(0);
                this.updateActivity(packet, now);
            }
        }

    }

    private void updateActivity(OutgoingPacket packet, long now) {
        // RFC 9000 10.1: a sent packet refreshes the idle timer only if it is ack-eliciting and the
        // first such packet since one was last received, so PINGs to a silent peer do not.
        if (this.idleTimerArmed.get() && OutgoingPacket.isAckEliciting(packet) && this.ackElicitingSentSinceReceive.compareAndSet(false, true)) {
            this.lastActivityTime.set(now);
        }

    }

    private void handleConnectionClose(FrameReader.ConnectionCloseFrame frame, PacketNumberSpace space) {
        // A peer's close is answered once with a no-error close in the same space, and then the
        // connection drains. A close arriving while already Closing or Draining is ignored.
        if (!this.state.isTerminating()) {
            if (frame.isError()) {
                Logger.info("Connection closed with " + describeError(frame));
            }

            this.resetSendStates();
            this.addFrame(space, QuicFrame.connectionCloseNoError());
            this.enterDraining();
        }

    }

    private static QuicTransportException toTransportError(Throwable t) {
        if (t instanceof CryptoException) {
            return new QuicTransportException(QuicTransportException.TransportErrorCode.CRYPTO_ERROR);
        } else {
            // A transport error wrapped as the cause is passed on as it is; anything else becomes
            // INTERNAL_ERROR.
            return t.getCause() instanceof QuicTransportException ? (QuicTransportException)t.getCause() : new QuicTransportException(QuicTransportException.TransportErrorCode.INTERNAL_ERROR);
        }
    }

    private void flushPackets() throws IOException {
        // Collection repeats until a round returns nothing, so more data than one round can carry
        // leaves in the same pass.
        List packets;
        do {
            packets = this.collectOutgoing();
            if (!packets.isEmpty()) {
                this.sendPackets(packets);
            }
        } while(!packets.isEmpty());

    }

    private synchronized void startIdleTimer(long timeoutMs) {
        // Arms only once; later calls leave the timeout as it is. The timeout is at least three
        // PTOs, e.g. 100 ms asked with a PTO of 50 gives 150. Time and timeout are set before the
        // flag goes up, so the sender's idle check never sees the flag with a stale time.
        if (!this.idleTimerArmed.get()) {
            this.lastActivityTime.set(System.currentTimeMillis());
            this.idleTimeout.set(Math.max(timeoutMs, (long)this.getProbeTimeout() * 3L));
            this.idleTimerArmed.set(true);
        }

    }

    private void onIdleTimeout(long idleTimeoutMs) {
        // The idle timeout closes silently: send states are reset and shutdown follows without a
        // CONNECTION_CLOSE being queued.
        this.resetSendStates();
        Logger.info("Idle timeout: silently closing connection after " + idleTimeoutMs + " ms of inactivity");
        this.shutdown();
    }

    // Coalesces packets of all live spaces into one datagram of at most 1232 bytes
    private List collectOutgoing() {
        Number sourceId = this.getSourceConnectionId();
        Number destinationId = this.getDestinationConnectionId();
        int destinationIdSize = Bytes.toBytes(destinationId).length;
        List<OutgoingPacket> packets = new ArrayList<>();
        // Collection stops once both the window left and the byte budget left fall below minSize,
        // the destination ID size plus 19. With an 8-byte ID that is 27.
        int minSize = destinationIdSize + 19;
        int budget = 1232;
        // planned is capped by the available window, so with 500 bytes of window it starts at 500
        // while the budget stays 1232.
        int planned = Integer.min((int)this.getAvailableWindow(), budget);
        PacketNumberSpace[] spaces = PacketNumberSpace.all();
        int total = 0;

        for(PacketNumberSpace space : spaces) {
            if (!this.isLevelDiscarded(space)) {
                // Each assembler gets what is left of both limits. A null result adds no packet
                // and uses no budget.
                OutgoingPacket packet = this.getPacketAssembler(space).assemble(planned, budget - total, sourceId, destinationId);
                if (packet != null) {
                    packets.add(packet);
                    int size = packet.getSize();
                    total += size;
                    planned -= size;
                }

                // For example, with minSize 27 and a 1,210-byte packet already taken, 22 bytes of
                // budget remain. If the window left is also under 27, the later spaces are
                // skipped.
                if (planned < minSize && budget - total < minSize) {
                    break;
                }
            }
        }

        return packets;
    }

    private void checkIdleTimeout() {
        // The armed flag is dropped before onIdleTimeout so the timeout fires only once. With a
        // timeout of Long.MAX_VALUE the elapsed time never exceeds it.
        if (this.idleTimerArmed.get() && System.currentTimeMillis() - this.lastActivityTime.get() > this.idleTimeout.get()) {
            this.idleTimerArmed.set(false);
            this.onIdleTimeout(this.idleTimeout.get());
        }

    }

    private void updateKeyPhase(PacketNumberSpace space, LongHeaderPacket packet) {
        // Records the packet's key phase for its space and replaces the send keys with the next
        // generation derived from the current send keys.
        if (packet.isKeyPhaseChanged()) {
            this.setKeyPhase(space, packet.getKeyPhase());
            PacketKeys old = this.getSendKeys(space);
            this.setSendKeys(space, PacketKeys.nextGeneration(this.getVersion(), old));
        }
    }

    public final void closeWithAppError(QuicTransportException.TransportErrorCode errorCode) {
        // Closes in the App space with the given code; see closeConnection.
        this.closeConnection(PacketNumberSpace.App, new QuicTransportException(errorCode));
    }

    public final void onPacketDecoded(LongHeaderPacket packet) {
        // Called by decodePacket after each successful parse, so the key phase and the largest
        // packet number are updated before the payload is processed.
        PacketNumberSpace space = packet.getPacketNumberSpace();
        this.updateKeyPhase(space, packet);
        this.updateLargestPacket(space, packet);
    }

    public QuicStream openStream(FrameHandler handler, boolean bidirectional) throws InterruptedException, TimeoutException {
        // Uses the inherited openStream overload with a factory that returns the given handler for
        // every stream.
        return this.openStream(this, bidirectional, (Function<QuicStream, FrameHandler>)((stream) -> {
            return wrapHandler(handler, stream);
        }));
    }

    public final int getVersion() {
        return this.version;
    }

    /**
     * The initial_max_stream_data_bidi_* both TransportParameters defaults advertise.
     */
    final long getStreamReceiveWindow() {
        // 512 × 1024 = 524,288 bytes.
        return 1024 * 512;
    }

    final void armIdleTimer(long localIdleTimeout, long peerIdleTimeout) {
        // A zero on one side is ignored. Local 30,000 with peer 0 gives 30,000, two nonzero values
        // take the smaller, and both zero arm the timer with Long.MAX_VALUE.
        long timeout = Long.min(localIdleTimeout, peerIdleTimeout);
        if (timeout == 0L) {
            timeout = Long.max(localIdleTimeout, peerIdleTimeout);
        }

        if (timeout != 0L) {
            this.startIdleTimer(timeout);
        } else {
            this.startIdleTimer(Long.MAX_VALUE);
        }

    }

    public final void resetKeepAlive() {
        this.keepAlivePending.set(false);
    }

    public final void markKeepAlive() {
        // Only the first mark while pending sets the time and resets the backoff; repeated calls
        // change nothing.
        if (this.keepAlivePending.compareAndSet(false, true)) {
            this.keepAliveSentTime.set(System.currentTimeMillis());
            this.ptoCount.set(0);
        }

    }

    final void signalSender() {
        // tryLock never blocks the caller. If the lock is busy the signal is skipped, and the
        // sender wakes on its own timeout, at most 5,000 ms later.
        if (this.sendLock.tryLock()) {
            try {
                this.sendCondition.signal();
            } finally {
                this.sendLock.unlock();
            }
        }

    }

    public Object getUserData(String key) {
        return this.userData.get(key);
    }

    public boolean hasUserData(String key) {
        return this.userData.containsKey(key);
    }

    protected void closeConnection(PacketNumberSpace space, QuicTransportException error) {
        // A second close while Closing or Draining only logs.
        if (this.state.isTerminating()) {
            Logger.info("Immediate close ignored because already closing");
        } else {
            // Keep-alive is stopped and send states are reset before the CONNECTION_CLOSE is
            // queued and the sender is woken.
            this.resetKeepAlive();
            this.resetSendStates();
            this.addFrame(space, QuicFrame.connectionClose(error));
            this.signalSender();
            this.setState(QuicConnection.ConnectionState.Closing);
            // A close in the Initial space shuts down at once. In other spaces the connection
            // stays in Closing for three probe timeouts, answering incoming packets, before
            // shutdown.
            if (space == PacketNumberSpace.Initial) {
                this.shutdown();
            } else {
                this.scheduleDrainingEnd(this.getProbeTimeout());
            }

        }
    }

    public boolean isConnected() {
        return this.state.isEstablished();
    }

    final void receivePacket(ByteBuffer buffer, long recvTime) {
        // A datagram needs at least two bytes to be tried, and start keeps the packet's first byte
        // position for decoding. handlePacket re-enters this method for each following coalesced
        // packet. The chain stops when fewer than two bytes remain or a header does not parse.
        if (buffer.remaining() >= 2) {
            int start = buffer.position();
            byte first = buffer.get();
            PacketNumberSpace space = PacketParser.parseType(first, this.version, buffer);
            if (space != null) {
                Number packetNumber = PacketParser.parseConnectionId(space, buffer);
                if (packetNumber != null) {
                    this.handlePacket(space, packetNumber, first, start, buffer, recvTime);
                }
            }
        }

    }

    @Override
    void shutdown() {
        // markClosing comes first, so the sender sees closed and is interrupted before the
        // superclass shuts down. The close callback runs at most once because it is nulled after
        // use, and user data is dropped last.
        this.markClosing();
        super.shutdown();
        this.setState(QuicConnection.ConnectionState.Closed);
        if (this.closeCallback != null) {
            this.closeCallback.accept(this);
            this.closeCallback = null;
        }

        this.userData.clear();
    }

    protected LongHeaderPacket decodePacket(PacketNumberSpace space, Number packetNumber, byte first, int start, ByteBuffer buffer) throws DecryptionException {
        // Returns null when the first byte says to discard, the space is discarded, the parser
        // yields nothing, or an IOException occurs. Missing receive keys raise DecryptionException
        // carrying the space's name.
        if (PacketParser.shouldDiscard(first)) {
            return null;
        } else if (this.isLevelDiscarded(space)) {
            return null;
        } else {
            try {
                PacketKeys pk = this.getReceiveKeys(space);
                if (pk == null) {
                    throw new DecryptionException(space.name());
                } else {
                    long expected = this.largestPacketNumbers[space.ordinal()];
                    LongHeaderPacket parsed;
                    switch (space) {
                        case Initial:
                            parsed = PacketParser.parseInitial(buffer, packetNumber, first, start, this.getVersion(), pk, expected);
                            break;
                        case Handshake:
                            parsed = PacketParser.parseHandshake(buffer, packetNumber, first, start, this.getVersion(), pk, expected);
                            break;
                        case App:
                            parsed = PacketParser.parseApp(buffer, packetNumber, first, start, this.getVersion(), pk, expected);
                            break;
                        default:
                            throw new IncompatibleClassChangeError();
                    }

                    if (parsed == null) {
                        return null;
                    } else {
                        this.onPacketDecoded(parsed);
                        return parsed;
                    }
                }
            } catch (IOException exc) {
                Logger.error(exc);
                return null;
            }
        }
    }

    final void handlePacket(PacketNumberSpace space, Number packetNumber, byte first, int start, ByteBuffer buffer, long recvTime) {
        try {
            // A packet that decodes to null ends processing of this datagram. A packet that fails
            // to decrypt is skipped so the rest of the datagram is still tried, unless the buffer
            // is a stateless reset, which starts draining once.
            LongHeaderPacket packet = this.decodePacket(space, packetNumber, first, start, buffer);
            if (packet == null) {
                return;
            }

            this.processPacket(packet, recvTime);
            // Continue with the next coalesced packet in the datagram
            this.receivePacket(buffer, recvTime);
        } catch (DecryptionException exc) {
            Logger.error(exc);
            if (this.isStatelessReset(buffer)) {
                if (this.enterDrainingIfOpen()) {
                    Logger.info("Client " + this.id + " Entering draining state because stateless reset was received");
                } else {
                    Logger.info("Client " + this.id + " Received stateless reset");
                }
            } else {
                this.receivePacket(buffer, recvTime);
            }
        }

    }

    final void deliverFrame(FrameReader.CryptoFrame frame, PacketNumberSpace space) {
        try {
            // Any failure while taking the CRYPTO data closes the connection in that same space,
            // with the error mapped by toTransportError.
            this.getLevelStream(space).receive(frame);
        } catch (Throwable t) {
            this.closeConnection(space, toTransportError(t));
        }

    }

    abstract void handleHandshakeDone(FrameReader.PingFrame frame);

    final void handleMaxData(FrameReader.StopSendingFrame frame) {
        try {
            // A QuicTransportException from the reset handling closes the connection in the App
            // space.
            this.onResetStream(frame);
        } catch (QuicTransportException error) {
            this.closeConnection(PacketNumberSpace.App, error);
        }

    }

    abstract void handleNewConnectionId(FrameReader.NewConnectionIdFrame frame);

    abstract void handleNewToken(FrameReader.NewTokenFrame frame);

    final void handlePathChallenge(FrameReader.PathChallengeFrame frame) {
        // Echoes the challenge data back in a PATH_RESPONSE frame in the App space.
        this.addFrame(PacketNumberSpace.App, QuicFrame.pathResponse(frame.getData()));
    }

    abstract void handleRetireConnectionId(FrameReader.RetireConnectionIdFrame frame, Number destinationId);

    final void handleStreamFrame(FrameReader.StreamFrame frame) {
        try {
            this.onStreamFrame(this, frame);
        } catch (QuicTransportException error) {
            this.closeConnection(PacketNumberSpace.App, error);
        }

    }

    abstract boolean processPayload(LongHeaderPacket packet, long recvTime) throws IOException;

    // Returns true if any ack-eliciting frame was found
    protected boolean parseFrames(LongHeaderPacket packet, long recvTime) throws IOException {
        // Reads one type byte at a time until the payload is used up. Each reader must consume
        // exactly its own frame, or the next type byte is misread.
        ByteBuffer frameBuffer = ByteBuffer.wrap(packet.getPayload());
        boolean ackEliciting = false;

        while(frameBuffer.remaining() > 0) {
            byte frameType = frameBuffer.get();
            switch (frameType) {
                case 0:
                    FrameReader.readPaddingFrame(frameBuffer);
                    break;
                case 1:
                    // Type 1 has no body, so only the flag is set.
                    ackEliciting = true;
                    break;
                case 2:
                case 3:
                    // ACK frames are decoded with the current ack delay exponent and do not make
                    // the packet ack-eliciting.
                    this.onAckFrame(FrameReader.readAckFrame(frameType, frameBuffer, (Integer)this.ackDelayExponent.get()), packet.getPacketNumberSpace(), recvTime);
                    break;
                case 4:
                    this.onStopSending(FrameReader.readResetStreamFrame(frameBuffer));
                    ackEliciting = true;
                    break;
                case 5:
                    this.onMaxStreamData(FrameReader.readMaxStreamDataFrame(frameBuffer));
                    ackEliciting = true;
                    break;
                case 6:
                    this.deliverFrame(FrameReader.readCryptoFrame(frameBuffer), packet.getPacketNumberSpace());
                    ackEliciting = true;
                    break;
                case 7:
                    this.handleNewToken(FrameReader.readNewTokenFrame(frameBuffer));
                    ackEliciting = true;
                    break;
                default:
                    // Types 8 to 15 are stream frames. Because frameType is a signed byte, values
                    // above 127 are negative and end in the inner default, which throws.
                    if (frameType < 8 || frameType > 15) {
                        switch (frameType) {
                            case 16:
                                this.onMaxData(FrameReader.readDataBlockedFrame(frameBuffer));
                                ackEliciting = true;
                                break;
                            case 17:
                                this.handleMaxData(FrameReader.readStopSendingFrame(frameBuffer));
                                ackEliciting = true;
                                break;
                            case 18:
                            case 19:
                                this.onMaxStreams(FrameReader.readMaxStreamsFrame(frameType, frameBuffer));
                                ackEliciting = true;
                                break;
                            case 20:
                                // Types 20 through 23 and 27 are only read past, and the decoded
                                // frame is dropped.
                                System.err.println("parseDataBlockedFrame");
                                FrameReader.readMaxDataFrame(frameBuffer);
                                ackEliciting = true;
                                break;
                            case 21:
                                System.err.println("parseStreamDataBlockedFrame");
                                FrameReader.readStreamDataBlockedFrame(frameBuffer);
                                ackEliciting = true;
                                break;
                            case 22:
                            case 23:
                                System.err.println("parseStreamDataBlockedFrame");
                                FrameReader.readStreamsBlockedFrame(frameType, frameBuffer);
                                ackEliciting = true;
                                break;
                            case 24:
                                this.handleNewConnectionId(FrameReader.readNewConnectionIdFrame(frameBuffer));
                                ackEliciting = true;
                                break;
                            case 25:
                                this.handleRetireConnectionId(FrameReader.readRetireConnectionIdFrame(frameBuffer), packet.getDestinationConnectionId());
                                ackEliciting = true;
                                break;
                            case 26:
                                this.handlePathChallenge(FrameReader.readPathChallengeFrame(frameBuffer));
                                ackEliciting = true;
                                break;
                            case 27:
                                System.err.println("parsePathResponseFrame");
                                FrameReader.readPathResponseFrame(frameBuffer);
                                ackEliciting = true;
                                break;
                            case 28:
                            case 29:
                                // CONNECTION_CLOSE leaves ackEliciting unchanged.
                                this.handleConnectionClose(FrameReader.readConnectionCloseFrame(frameType, frameBuffer), packet.getPacketNumberSpace());
                                break;
                            case 30:
                                this.handleHandshakeDone(FrameReader.newPingFrame());
                                ackEliciting = true;
                                break;
                            default:
                                // An unknown type throws, so the rest of this packet is not
                                // parsed.
                                throw new IOException("Receipt a frame of unknown type " + frameType);
                        }
                    } else {
                        this.handleStreamFrame(FrameReader.readStreamFrame(frameType, frameBuffer));
                        ackEliciting = true;
                    }
            }
        }

        return ackEliciting;
    }

    final void processPacket(LongHeaderPacket packet, long recvTime) {
        try {
            // While Closing, incoming packets go to resendConnectionClose, which answers arrivals 1, 2,
            // 4 and so on; while Draining, packets are dropped.
            if (this.state.isTerminating()) {
                if (this.state.isClosingOnly()) {
                    this.resendConnectionClose(packet.getPacketNumberSpace());
                }

                return;
            }

            PacketNumberSpace space = packet.getPacketNumberSpace();
            // processPayload reports whether the packet was ack-eliciting. The loss detector
            // records that together with the packet number and receive time, and then the idle
            // clock is touched.
            boolean ackEliciting = this.processPayload(packet, recvTime);
            this.getLossDetector(space).record(space, ackEliciting, packet.getPacketNumber(), recvTime);
            this.touchActivity();
        } catch (Throwable caught) {
            // Failures are only logged. The finally block wakes the sender, so anything queued
            // goes out without waiting for the timeout.
            Logger.error(caught);
        } finally {
            this.signalSender();
        }

    }

    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    public abstract PeerId getPeerId();

    public void removeUserData(String key) {
        this.userData.remove(key);
    }

    public void setUserData(String key, Object value) {
        this.userData.put(key, value);
    }

    public void setCloseHandler(Consumer handler) {
        this.closeCallback = handler;
    }

    abstract void onError(Throwable error);

    abstract Number getDestinationConnectionId();

    final void markClosing() {
        // closed is set before the interrupt, so the sender loop exits without reporting the
        // interrupt as an error.
        this.closed = true;
        this.senderThread.interrupt();
    }

    abstract Number getSourceConnectionId();

    final void startSenderLoop() {
        this.senderThread.start();
    }

    final ConnectionState getState() {
        return this.state;
    }

    boolean isStatelessReset(ByteBuffer buffer) {
        // Returns false here, so a failed decryption is never treated as a stateless reset unless
        // a subclass overrides this.
        return false;
    }

    final void setState(ConnectionState newState) {
        this.state = newState;
    }

    final void addSentBytes(int bytes) {
        // For example, initialMaxData 1,000,000 gives a threshold of 100,000. Once 100,001 bytes
        // are added, sentBytes is 1,100,001 and MAX_DATA carries that value. With initialMaxData
        // under 10 the threshold is 0, and every positive add queues a MAX_DATA.
        this.sentBytes += (long)bytes;
        if (this.sentBytes - this.lastSentOffset > this.flowUpdateThreshold) {
            this.addFrame(PacketNumberSpace.App, QuicFrame.maxData(this.sentBytes));
            this.lastSentOffset = this.sentBytes;
        }

    }

    public abstract Protocol getTls();

    public final void closeNoError() {
        this.closeConnection(PacketNumberSpace.App, new QuicTransportException(QuicTransportException.TransportErrorCode.NO_ERROR));
    }
}
