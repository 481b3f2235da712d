/*
 * Keeps sent packets keyed by packet number until they are acknowledged, declared lost, or
 * released on close. onAckFrame raises the largest acknowledged number, removes acknowledged
 * packets, notifies the flow-control listener and may feed an RTT sample. detectLosses uses that
 * largest number together with the listener's RTT values to declare packets lost and hand their
 * frames back to the listener for resending. After close, tracking, acknowledgement handling and
 * loss detection all do nothing.
 */
package quic;

import records.Frame;

import util.HashUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

final class SentPacketTracker {

  /**
   * A ConcurrentHashMap lets track() add entries without the lock while the synchronized methods
   * iterate over it and remove entries.
   */
  private final Map<Long, SentPacket> sentPackets = new ConcurrentHashMap<>();

  private final AtomicLong largestAcked = new AtomicLong(-1);

  /**
   * This flag is volatile so that close() on one thread stops track() on another.
   */
  private volatile boolean closed = false;

  private final ConnectionFlowControl listener;

  SentPacketTracker(ConnectionFlowControl listener) {
    this.listener = listener;
  }

  private void onLost(SentPacket packet) {
    // Only ack-eliciting packets report the loss to the listener. The frames below are handled
    // either way.
    if (OutgoingPacket.isAckEliciting(packet.key())) {
      listener.onPacketLost(packet);
    }
    for (QuicFrame frame : packet.key().getFrames()) {
      // CRYPTO, NEW_CONNECTION_ID and the blocked frames go to addFrame, while stream, flow-limit,
      // retire, reset, stop and HANDSHAKE_DONE frames go to sendFrame. Any other frame type is
      // dropped.
      switch (frame.getType()) {
        case NewConnectionIdFrame:
        case DataBlockedFrame:
        case StreamDataBlockedFrame:
        case CryptoFrame:
          listener.addFrame(packet.key().getPacketNumberSpace(), frame);
          break;
        case RetireConnectionIdFrame:
        case ResetStreamFrame:
        case StopSendingFrame:
        case StreamFrame:
        case MaxStreamDataFrame:
        case MaxDataFrame:
        case MaxStreamsFrame:
        case HandshakeDoneFrame:
          listener.sendFrame(packet.key().getPacketNumberSpace(), frame);
          break;
        default:
          break;
      }
    }
    sentPackets.remove(packet.key().getPacketNumber());
  }

  private boolean isThresholdLost(SentPacket p) {
    // A packet counts as lost if it is at least 3 below the largest acknowledged number. With
    // largestAcked at 10, packets 7 and lower count. While largestAcked is still -1, no packet
    // qualifies.
    return p.key().getPacketNumber() <= largestAcked.get() - 3;
  }

  private boolean isTimeLost(SentPacket p, long threshold) {
    return p.key().getPacketNumber() <= largestAcked.get() && p.sentTime() < threshold;
  }

  synchronized void detectLosses() {
    if (closed) {
      return;
    }
    // The time threshold is 1.125 times the larger of smoothed RTT and ACK delay. For example, an
    // RTT of 40 and a delay of 10 give 45, so packets sent more than 45 ms ago count as lost.
    float rtt = 1.125f * Integer.max(listener.getSmoothedRtt(), listener.getAckDelay());
    long now = System.currentTimeMillis();
    long threshold = now - (int) rtt;
    Collection<SentPacket> values = sentPackets.values();
    // ConcurrentHashMap iteration tolerates onLost() removing entries during the loop.
    for (SentPacket packet : values) {
      if (isThresholdLost(packet) || isTimeLost(packet, threshold)) {
        // Packets exempt from loss stay tracked even when either lost test matches.
        if (!packet.key().isExemptFromLoss()) {
          onLost(packet);
        }
      }
    }
  }

  void track(SentPacket packet) {
    if (closed) {
      return;
    }
    sentPackets.put(packet.key().getPacketNumber(), packet);
  }

  synchronized void onAckFrame(FrameReader.AckFrame ackFrame, long now) {
    if (closed) {
      return;
    }
    // LargestAckUpdater keeps the maximum, so largestAcked never decreases when ACKs arrive out of
    // order.
    this.largestAcked.updateAndGet(new LargestAckUpdater(ackFrame));
    SentPacket largest = null;
    long[] ranges = ackFrame.getRanges();
    var i = 0;
    while (i < ranges.length) {
      long min = ranges[i];
      long max = ranges[i + 1];
      // Numbers come in descending order, so largest ends up as the highest tracked packet in the
      // first range that has any.
      for (long number : packetNumbersInRange(min, max)) {
        SentPacket acked = sentPackets.get(number);
        if (acked != null) {
          sentPackets.remove(number);
          if (OutgoingPacket.isAckEliciting(acked.key())) {
            listener.onPacketAcked(acked);
          }
          if (largest == null) {
            largest = acked;
          }
        }
      }
      i += 2;
    }
    if (largest != null) {
      // An RTT sample is taken only when that packet is exactly the frame's largest acknowledged
      // number and it is ack-eliciting.
      if (largest.key().getPacketNumber() == ackFrame.getLargestAcknowledged()
          && OutgoingPacket.isAckEliciting(largest.key())) {
        listener.updateRtt(now, largest.sentTime(), ackFrame.getDelay());
      }
    }
  }

  // Packet numbers from high down to low that may be tracked, in descending order.
  private long[] packetNumbersInRange(long high, long low) {
    long span = high - low;
    // When the span is smaller than the map, the numbers are listed directly. For example, high 10
    // and low 8 give [10, 9, 8]. Otherwise the tracked keys are filtered, which avoids building a
    // huge array. The span >= 0 check also rejects a difference that overflowed.
    if (high >= low && span >= 0 && span < sentPackets.size()) {
      long[] numbers = new long[(int) (span + 1)];
      for (int k = 0; k < numbers.length; k++) {
        numbers[k] = high - k;
      }
      return numbers;
    }
    return sentPackets.keySet().stream()
        .filter(n -> n <= high && n >= low)
        .sorted(Comparator.reverseOrder())
        .mapToLong(Long::longValue)
        .toArray();
  }

  public void close() {
    // The flag is set first, so calls that arrive during or after the release loop are ignored.
    // Every tracked packet then gets its bytes released before the map is cleared.
    closed = true;
    Collection<SentPacket> values = sentPackets.values();
    for (SentPacket packet : values) {
      listener.releaseBytes(packet);
    }
    sentPackets.clear();
  }

  /**
   * Raises an AtomicLong to the frame's largest acknowledged number without ever lowering it.
   */
  private static final class LargestAckUpdater extends Frame implements LongUnaryOperator {

    private final FrameReader.AckFrame ackFrame;

    private LargestAckUpdater(FrameReader.AckFrame ackFrame) {
      this.ackFrame = ackFrame;
    }

    private boolean isEqual(Object o) {
      if (o == null) {
        return false;
      }
      if (LargestAckUpdater.class != o.getClass()) {
        return false;
      }
      return Arrays.equals(components(), ((LargestAckUpdater) o).components());
    }

    private Object[] components() {
      return new Object[]{ackFrame};
    }

    @Override
    public long applyAsLong(long x) {
      return Long.max(x, ackFrame.getLargestAcknowledged());
    }

    @Override
    public final boolean equals(Object o) {
      return isEqual(o);
    }

    @Override
    public final int hashCode() {
      return HashUtil.hash(LargestAckUpdater.class, components());
    }

    @Override
    public final String toString() {
      return HashUtil.format(components(), LargestAckUpdater.class, "ackFrame");
    }
  }
}
