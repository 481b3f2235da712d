/*
 * Keeps the per-packet-number-space send machinery of a QUIC connection, along with RTT estimation
 * and a byte-based congestion window. Each space's ordinal indexes parallel arrays holding a send
 * queue, assembler, loss tracker, discard flag, crypto stream and sent-packet tracker. Assemblers
 * and crypto streams write into their own space's queue. Packets that count in flight raise
 * bytesInFlight and are tracked per space. Acks lower that count and may grow windowLimit, while
 * losses lower it and halve the window. updateRtt feeds the smoothed RTT and variance that
 * getProbeTimeout combines.
 */
package quic;

import records.Frame;
import tls.KeySet;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;
import util.Logger;
import quic.FrameReader.AckFrame;
import util.HashUtil;

abstract class ConnectionFlowControl extends ConnectionBase {
	/**
	 * Every array here is indexed by PacketNumberSpace ordinal and sized 3, so ordinals must stay
	 * below 3.
	 */
	private final PendingQueue[] sendStates;
	private final PacketAssembler[] packetAssemblers;
	private final PacketNumberTracker[] levelLossDetectors;
	private final AtomicBoolean[] levelDiscarded;
	private final CryptoStream[] levelStreams;
	private final AtomicLong bytesSent = new AtomicLong(0L);
	/**
	 * rttVar and smoothedRtt hold -1 until the first sample arrives, and their getters substitute
	 * values derived from initialRtt in the meantime.
	 */
	private final AtomicInteger rttVar;
	private final AtomicInteger smoothedRtt;
	/**
	 * Starts at Integer.MAX_VALUE so the first sample becomes the minimum; it is updated from raw
	 * samples before any ack delay is removed.
	 */
	private final AtomicInteger minRtt;
	/**
	 * Holds the latest RTT sample after ack-delay adjustment, not the delay the peer reported.
	 */
	private final AtomicInteger ackDelay;
	private final AtomicLong bytesInFlight;
	/**
	 * Starts at 12000 bytes and never drops below 2400, because halving clamps there.
	 */
	private final AtomicLong windowLimit;
	private final WindowHalver windowHalver;
	private final SentPacketTracker[] levelPacers;
	private final int initialRtt;
	/**
	 * Caps the peer-reported delay in updateRtt and is added once into the probe timeout.
	 */
	protected volatile int maxAckDelay;
	/**
	 * Written by setLimits and setSampleTime; StreamLimitManager.onMaxData reads it back as the
	 * current connection data limit.
	 */
	private volatile long sampleTime;
	private volatile long streamLimitLocal;
	private volatile long streamLimitRemote;
	private volatile long streamLimitUni;
	/**
	 * Growth threshold, which is Long.MAX_VALUE until the first halving, so until then each
	 * qualifying ack grows the window by the full packet size.
	 */
	private volatile long nextWindowSize;
	/**
	 * Stamp of the last halving; packets sent at or before it neither halve nor grow the window
	 * again.
	 */
	private volatile long lastWindowUpdateTime;

	protected ConnectionFlowControl(int version, boolean isClient, int initialRtt) {
		super(version, isClient);
		this.rttVar = new AtomicInteger(-1);
		this.smoothedRtt = new AtomicInteger(-1);
		this.minRtt = new AtomicInteger(2147483647);
		this.ackDelay = new AtomicInteger(0);
		this.bytesInFlight = new AtomicLong(0L);
		this.windowLimit = new AtomicLong(12000L);
		this.windowHalver = new WindowHalver();
		// levelPacers is filled only after the assemblers are built, and levelStreams stays empty
		// until initStreams runs.
		this.levelPacers = new SentPacketTracker[3];
		this.maxAckDelay = 26;
		this.sampleTime = 0L;
		this.streamLimitLocal = 0L;
		this.streamLimitRemote = 0L;
		this.streamLimitUni = 0L;
		this.nextWindowSize = Long.MAX_VALUE;
		this.lastWindowUpdateTime = 0L;
		this.sendStates = new PendingQueue[3];
		this.levelLossDetectors = new PacketNumberTracker[3];
		this.levelDiscarded = new AtomicBoolean[3];
		this.levelStreams = new CryptoStream[3];
		this.packetAssemblers = new PacketAssembler[3];
		this.initialRtt = initialRtt;
		PacketNumberSpace[] spaces = PacketNumberSpace.all();
		int count = spaces.length;

		int index;
		for (index = 0; index < count; ++index) {
			PacketNumberSpace space = spaces[index];
			this.sendStates[space.ordinal()] = new PendingQueue();
		}

		spaces = PacketNumberSpace.all();
		count = spaces.length;

		for (index = 0; index < count; ++index) {
			PacketNumberSpace space = spaces[index];
			this.levelLossDetectors[space.ordinal()] = new PacketNumberTracker();
		}

		this.levelDiscarded[PacketNumberSpace.Initial.ordinal()] = new AtomicBoolean(false);
		this.levelDiscarded[PacketNumberSpace.Handshake.ordinal()] = new AtomicBoolean(false);
		this.levelDiscarded[PacketNumberSpace.App.ordinal()] = new AtomicBoolean(false);
		PacketNumberSpace[] recoverySpaces = PacketNumberSpace.all();
		index = recoverySpaces.length;

		for (int recoveryIndex = 0; recoveryIndex < index; ++recoveryIndex) {
			PacketNumberSpace space = recoverySpaces[recoveryIndex];
			int ordinal = space.ordinal();
			// Each PacketAssembler shares the queue and tracker of its own space, so the first two
			// loops must run before this one.
			this.packetAssemblers[ordinal] = new PacketAssembler(version, space, this.sendStates[ordinal], this.levelLossDetectors[ordinal]);
		}

		PacketNumberSpace[] pacerSpaces = PacketNumberSpace.all();
		count = pacerSpaces.length;

		for (index = 0; index < count; ++index) {
			PacketNumberSpace space = pacerSpaces[index];
			this.levelPacers[space.ordinal()] = new SentPacketTracker(this);
		}

	}

	final int getRttVar() {
		int value = this.rttVar.get();
		// Before any sample the variance defaults to a quarter of initialRtt, e.g. 25 for an
		// initialRtt of 100.
		return value == -1 ? this.initialRtt / 4 : value;
	}

	final int getSmoothedRtt() {
		int value = this.smoothedRtt.get();
		return value == -1 ? this.initialRtt : value;
	}

	/**
	 * Stores the value later read by getSampleTime, together with the three stream limits that
	 * getStreamWindow chooses from.
	 */
	final void setLimits(long sampleTime, long localLimit, long remoteLimit, long uniLimit) {
		this.streamLimitLocal = localLimit;
		this.streamLimitRemote = remoteLimit;
		this.streamLimitUni = uniLimit;
		this.sampleTime = sampleTime;
	}

	/**
	 * Each crypto stream writes into its space's send queue; shutdown dereferences every
	 * levelStreams entry, so this must run first.
	 */
	protected void initStreams(KeySet keys) {
		PacketNumberSpace[] spaces = PacketNumberSpace.all();
		int count = spaces.length;

		for (int index = 0; index < count; ++index) {
			PacketNumberSpace space = spaces[index];
			this.levelStreams[space.ordinal()] = new CryptoStream(this.version, space, this.isClient, keys, this.sendStates[space.ordinal()]);
		}

	}

	final void sendFrame(PacketNumberSpace space, QuicFrame frame) {
		// enqueueFirst places the frame ahead of frames already queued, whereas addFrame appends
		// it.
		this.getSendState(space).enqueueFirst(frame);
	}

	final boolean isLevelDiscarded(PacketNumberSpace space) {
		AtomicBoolean discarded = this.levelDiscarded[space.ordinal()];
		return discarded.get();
	}

	/**
	 * Triggers one loss-detection pass in each space's sent-packet tracker.
	 */
	void startPacers() {
		PacketNumberSpace[] spaces = PacketNumberSpace.all();
		int count = spaces.length;

		for (int index = 0; index < count; ++index) {
			PacketNumberSpace space = spaces[index];
			this.levelPacers[space.ordinal()].detectLosses();
		}

	}

	final long getSampleTime() {
		return this.sampleTime;
	}

	final void setSampleTime(long sampleTime) {
		this.sampleTime = sampleTime;
	}

	final long getBytesSent() {
		return this.bytesSent.get();
	}

	PacketAssembler getPacketAssembler(PacketNumberSpace space) {
		return this.packetAssemblers[space.ordinal()];
	}

	/**
	 * Only packets that count in flight are wrapped, added to bytesInFlight and handed to their
	 * space's tracker; bytesSent is counted separately through addBytesSent.
	 */
	final void sendPacket(OutgoingPacket packet, long sentTime, int size) {
		if (OutgoingPacket.countsInFlight(packet)) {
			SentPacket sent = new SentPacket(packet, sentTime, size);
			this.onPacketSent(sent);
			this.levelPacers[packet.getPacketNumberSpace().ordinal()].track(sent);
		}

	}

	final void onAckFrame(AckFrame ack, PacketNumberSpace space, long ackTime) {
		// The loss tracker drops the acknowledged numbers before the sent-packet tracker processes
		// the same ack with its receive time.
		this.getLossDetector(space).removeAcked(ack);
		this.levelPacers[space.ordinal()].onAckFrame(ack, ackTime);
	}

	final void onPacketAcked(SentPacket packet) {
		// WindowDecrement floors at zero, so an ack for bytes that were already released cannot
		// drive the count negative.
		this.bytesInFlight.updateAndGet(new WindowDecrement(packet.size()));
		// The window grows only while it is full and for packets whose sent time is past the last
		// halving time, so packets sent before a reduction do not grow it again.
		if (this.bytesInFlight.get() >= this.windowLimit.get() && packet.sentTime() > this.lastWindowUpdateTime) {
			// With windowLimit 12000, a threshold of 6000 and a 1200-byte packet, the window grows
			// by 1200*1200/12000 = 120; below the threshold it would grow by the full 1200.
			this.windowLimit.updateAndGet(new WindowGrowth(packet, this.nextWindowSize));
		}

	}

	final void onPacketSent(SentPacket packet) {
		this.bytesInFlight.addAndGet(packet.size());
	}

	/**
	 * At most one halving per window update time: only packets whose sent time is past
	 * lastWindowUpdateTime trigger it, and the halved value becomes the new growth threshold.
	 */
	final void onPacketLost(SentPacket packet) {
		// The bytes are released even when the halving below is skipped.
		this.releaseBytes(packet);
		if (packet.sentTime() > this.lastWindowUpdateTime) {
			this.lastWindowUpdateTime = System.currentTimeMillis();
			// A windowLimit of 12000 becomes 6000, which also becomes the new threshold; a limit
			// of 3000 halves to 1500 and is clamped up to 2400.
			this.nextWindowSize = this.windowLimit.updateAndGet(this.windowHalver);
		}

	}

	final long getAvailableWindow() {
		// Floored at zero because bytesInFlight can exceed windowLimit after the window is halved.
		return Math.max(this.windowLimit.get() - this.bytesInFlight.get(), 0L);
	}

	final PendingQueue getSendState(PacketNumberSpace space) {
		return this.sendStates[space.ordinal()];
	}

	/**
	 * Closes every space's tracker; resetSendStates and shutdown reach these trackers too, through
	 * this method or discardLevel.
	 */
	final void flushPacers() {
		SentPacketTracker[] pacers = this.levelPacers;
		int count = pacers.length;

		for (int index = 0; index < count; ++index) {
			SentPacketTracker pacer = pacers[index];
			pacer.close();
		}

	}

	/**
	 * Discards every space (flag, queue, tracker, loss state) before releasing inherited
	 * resources, then clears the crypto stream buffers.
	 */
	void shutdown() {
		PacketNumberSpace[] spaces = PacketNumberSpace.all();

		int count;
		int index;
		PacketNumberSpace space;
		count = spaces.length;
		for (index = 0; index < count; ++index) {
			space = spaces[index];
			this.discardLevel(space);
		}

		this.releaseResources();
		PacketNumberSpace[] streamSpaces = PacketNumberSpace.all();
		count = streamSpaces.length;

		for (index = 0; index < count; ++index) {
			space = streamSpaces[index];
			this.levelStreams[space.ordinal()].clearBuffers();
		}

	}

	final PacketNumberTracker getLossDetector(PacketNumberSpace space) {
		return this.levelLossDetectors[space.ordinal()];
	}

	final void addBytesSent(long bytes) {
		this.bytesSent.getAndAdd(bytes);
	}

	final void addFrame(PacketNumberSpace space, QuicFrame frame) {
		this.getSendState(space).enqueueLast(frame);
	}

	/**
	 * Unidirectional streams use the uni limit; streams this endpoint opened use
	 * streamLimitRemote; peer-opened ones use streamLimitLocal.
	 */
	final long getStreamWindow(QuicStream stream) {
		if (stream.isUnidirectional()) {
			return this.streamLimitUni;
		}
		if (this.isClient && stream.isClientInitiated() || !this.isClient && stream.isServerInitiated()) {
			return this.streamLimitRemote;
		}
		// Reached only when the stream's initiator matches neither side; that case throws instead
		// of returning a limit.
		if ((!this.isClient || !stream.isServerInitiated()) && (this.isClient || !stream.isClientInitiated())) {
			throw new IllegalStateException();
		}
		return this.streamLimitLocal;
	}

	/**
	 * Sets the discard flag first, then clears queued frames, closes the tracker and resets
	 * packet-number state for that space.
	 */
	final void discardLevel(PacketNumberSpace space) {
		this.levelDiscarded[space.ordinal()].set(true);
		this.sendStates[space.ordinal()].clearAll();
		this.levelPacers[space.ordinal()].close();
		this.levelLossDetectors[space.ordinal()].reset();
	}

	final void releaseBytes(SentPacket packet) {
		this.bytesInFlight.updateAndGet(new WindowDecrement(packet.size()));
	}

	final CryptoStream getLevelStream(PacketNumberSpace space) {
		return this.levelStreams[space.ordinal()];
	}

	final long getStreamLimit() {
		return this.streamLimitRemote;
	}

	final int getAckDelay() {
		return this.ackDelay.get();
	}

	final int getProbeTimeout() {
		// With no samples and an initialRtt of 100, this gives 100 + 4*25 + 26 = 226.
		return this.getSmoothedRtt() + 4 * this.getRttVar() + this.maxAckDelay;
	}

	final void updateRtt(long receivedTime, long sentTime, int reportedDelay) {
		// A sample whose receive time precedes its send time is logged and changes no estimate.
		if (receivedTime < sentTime) {
			Logger.warn("Receiving negative rtt estimate: sent=" + sentTime + ", received=" + receivedTime);
		} else {
			if (reportedDelay > this.maxAckDelay) {
				reportedDelay = this.maxAckDelay;
			}

			// The raw difference updates minRtt before any delay adjustment, so the minimum never
			// has ack delay subtracted.
			int rtt = (int) (receivedTime - sentTime);
			if (rtt < this.minRtt.get()) {
				this.minRtt.set(rtt);
			}

			// The delay is removed only if the result stays at or above minRtt; with minRtt 50 and
			// rtt 80, a delay of 20 yields 60, but a delay of 40 leaves 80.
			if (rtt >= this.minRtt.get() + reportedDelay) {
				rtt -= reportedDelay;
			}

			this.ackDelay.set(rtt);
			// The first sample seeds smoothedRtt with the sample itself and the variance with half
			// of it.
			if (this.smoothedRtt.get() == -1) {
				this.smoothedRtt.set(rtt);
				this.rttVar.set(rtt / 2);
			} else {
				// The deviation is taken against the old smoothed value, so the variance must be
				// updated before smoothedRtt changes.
				int deviation = this.smoothedRtt.get() - rtt;
				deviation = Math.abs(deviation);
				this.rttVar.updateAndGet(new RttDeviationSmoother(deviation));
				this.smoothedRtt.updateAndGet(new SmoothedRttUpdater(rtt));
			}

		}
	}

	/**
	 * Drops queued frames in every space and then closes all trackers, while leaving loss state
	 * and discard flags untouched.
	 */
	final void resetSendStates() {
		PendingQueue[] queues = this.sendStates;
		int count = queues.length;

		for (int index = 0; index < count; ++index) {
			PendingQueue queue = queues[index];
			queue.clearAll();
		}

		this.flushPacers();
	}

	/**
	 * These operators are passed to updateAndGet, which may apply them more than once when updates
	 * race, so applyAsInt must stay free of side effects.
	 */
	private static final class RttDeviationSmoother extends Frame implements IntUnaryOperator {
		private final int deviation;

		private RttDeviationSmoother(int deviation) {
			this.deviation = deviation;
		}

		private boolean isEqualTo(Object other) {
			if (other == null) {
				return false;
			}
			Class<?> otherClass = other.getClass();
			if (RttDeviationSmoother.class != otherClass) {
				return false;
			}
			return Arrays.equals(components(), ((RttDeviationSmoother) other).components());
		}

		private Object[] components() {
			return new Object[]{this.deviation};
		}

		public int applyAsInt(int value) {
			// Weights the old variance 3/4 and the deviation 1/4, with +2 for rounding: an old
			// value of 20 and deviation 40 give 102/4 = 25.
			return (value * 3 + this.deviation + 2) / 4;
		}

		public final boolean equals(Object other) {
			return isEqualTo(other);
		}

		public final int hashCode() {
			return HashUtil.hash(RttDeviationSmoother.class, components());
		}

		public final String toString() {
			return HashUtil.format(components(), RttDeviationSmoother.class, "deviation");
		}
	}

	private static final class SmoothedRttUpdater extends Frame implements IntUnaryOperator {
		private final int rtt;

		private SmoothedRttUpdater(int rtt) {
			this.rtt = rtt;
		}

		private boolean isEqualTo(Object other) {
			if (other == null) {
				return false;
			}
			Class<?> otherClass = other.getClass();
			if (SmoothedRttUpdater.class != otherClass) {
				return false;
			}
			return Arrays.equals(components(), ((SmoothedRttUpdater) other).components());
		}

		private Object[] components() {
			return new Object[]{this.rtt};
		}

		public int applyAsInt(int value) {
			// Weights the old estimate 7/8 and the sample 1/8, with +4 for rounding: an old value
			// of 100 and a sample of 60 give 764/8 = 95.
			return (value * 7 + this.rtt + 4) / 8;
		}

		public final boolean equals(Object other) {
			return isEqualTo(other);
		}

		public final int hashCode() {
			return HashUtil.hash(SmoothedRttUpdater.class, components());
		}

		public final String toString() {
			return HashUtil.format(components(), SmoothedRttUpdater.class, "rtt");
		}
	}

	private static final class WindowDecrement extends Frame implements LongUnaryOperator {
		private final long bytes;

		private WindowDecrement(long bytes) {
			this.bytes = bytes;
		}

		private boolean isEqualTo(Object other) {
			if (other == null) {
				return false;
			}
			Class<?> otherClass = other.getClass();
			if (WindowDecrement.class != otherClass) {
				return false;
			}
			return Arrays.equals(components(), ((WindowDecrement) other).components());
		}

		private Object[] components() {
			return new Object[]{this.bytes};
		}

		public long applyAsLong(long value) {
			// Clamped at zero; 500 minus 1200 yields 0 rather than a negative count.
			return Math.max(value - this.bytes, 0L);
		}

		public final boolean equals(Object other) {
			return isEqualTo(other);
		}

		public final int hashCode() {
			return HashUtil.hash(WindowDecrement.class, components());
		}

		public final String toString() {
			return HashUtil.format(components(), WindowDecrement.class, "bytes");
		}
	}

	private static final class WindowGrowth extends Frame implements LongUnaryOperator {
		private final SentPacket packet;
		private final long threshold;

		private WindowGrowth(SentPacket packet, long threshold) {
			this.packet = packet;
			this.threshold = threshold;
		}

		private boolean isEqualTo(Object other) {
			if (other == null) {
				return false;
			}
			Class<?> otherClass = other.getClass();
			if (WindowGrowth.class != otherClass) {
				return false;
			}
			return Arrays.equals(components(), ((WindowGrowth) other).components());
		}

		private Object[] components() {
			return new Object[]{this.packet, this.threshold};
		}

		public long applyAsLong(long value) {
			// Growth is additive per packet below the threshold and size*1200/limit above it, so
			// increments shrink as the window grows.
			return value + (value < this.threshold ? this.packet.size() : this.packet.size() * 1200L / value);
		}

		public final boolean equals(Object other) {
			return isEqualTo(other);
		}

		public final int hashCode() {
			return HashUtil.hash(WindowGrowth.class, components());
		}

		public final String toString() {
			return HashUtil.format(components(), WindowGrowth.class, "packet;threshold");
		}
	}

	private static class WindowHalver implements LongUnaryOperator {
		private WindowHalver() {
		}

		public long applyAsLong(long value) {
			long half = value / 2L;
			// Halves the limit, but never below 2400.
			return half < 2400L ? 2400L : half;
		}
	}
}
