/*
 * Tracks received packet numbers that still need acknowledging, and decides when an ACK is due.
 * record adds numbers and, for packets flagged with ack, starts a timer and a counter. tryStore
 * builds an ACK frame over every pending number and, once the validator accepts its size, stores
 * that set under the caller's key and clears the timer. removeAcked later uses those stored groups
 * to drop pending numbers once the peer acknowledges the packet that carried them.
 */
package quic;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

final class PacketNumberTracker {

  private final ConcurrentSkipListSet<Long> pendingNumbers =
      new ConcurrentSkipListSet<>(Long::compareTo);

  /**
   * Maps a key given to tryStore to the pending numbers that were in the ACK stored under it.
   */
  private final ConcurrentSkipListMap<Long, Long[]> packetGroups =
      new ConcurrentSkipListMap<>(Long::compareTo);

  /**
   * Holds the time of the earliest packet flagged with ack that has not been acknowledged yet, or
   * -1 when there is none.
   */
  private final AtomicLong timestamp = new AtomicLong(-1);

  private final AtomicInteger attempts = new AtomicInteger(0);

  private static long firstValid(long fallback, long value) {
    if (value == -1) {
      return fallback;
    } else {
      return value;
    }
  }

  /**
   * Each range pair is read as (high, low). The loop stops at the first range that contains a
   * stored group key, using the greatest key at or below high. Only that group's numbers leave
   * pendingNumbers. Groups with smaller keys are dropped, but the matched group itself stays.
   */
  void removeAcked(FrameReader.AckFrame ackFrame) {
    long[] ranges = ackFrame.getRanges();
    long val = -1;
    for (int i = 0; i < ranges.length; i += 2) {
      long min = ranges[i];
      long max = ranges[i + 1];
      if (min >= max) {
        Long found = packetGroups.floorKey(min);
        if (found != null && found >= max) {
          val = found;
        }
      }
      if (val >= 0) {
        break;
      }
    }
    if (val >= 0) {
      Long[] arrType = packetGroups.get(val);
      if (arrType != null) {
        for (Long sentPacket : arrType) {
          pendingNumbers.remove(sentPacket);
        }
      }
      for (Long p : packetGroups.headMap(val).keySet()) {
        packetGroups.remove(p);
      }
    }
  }

  void reset() {
    pendingNumbers.clear();
    packetGroups.clear();
    attempts.set(0);
    timestamp.set(-1);
  }

  QuicFrame tryStore(long key, Function<Integer, Boolean> validator) {
    QuicFrame ackFrame = null;
    if (!pendingNumbers.isEmpty()) {
      long lastDelay = timestamp.get();
      // The delay is the time since the earliest pending ack-flagged packet, or 0 when none is
      // recorded. Clock skew that makes it negative is clamped to 0.
      int delay = lastDelay != -1 ? (int) (System.currentTimeMillis() - lastDelay) : 0;
      if (delay < 0) {
        delay = 0;
      }
      Long[] pending = pendingNumbers.stream().toArray(Long[]::new);
      ackFrame = QuicFrame.ack(pending, delay);
      // If the validator rejects the frame's payload length, null is returned and nothing is
      // stored. The timer and counter are left as they were, so the ACK remains due.
      if (validator.apply(ackFrame.getPayloadLength())) {
        // pendingNumbers is not cleared here. The same numbers appear again in later ACKs until
        // removeAcked removes them.
        packetGroups.put(key, pending);
        timestamp.set(-1);
        attempts.set(0);
      } else {
        ackFrame = null;
      }
    }
    return ackFrame;
  }

  /**
   * Initial and Handshake ACKs are due as soon as anything is pending. App ACKs are due after two
   * recorded ack-flagged packets, or once 26 ms have passed. For example, a timestamp of 1000 is
   * due at 1027 and not at 1026.
   */
  boolean isAckDue(PacketNumberSpace space) {
    long val = timestamp.get();
    if (val != -1) {
      if (space == PacketNumberSpace.App) {
        if (attempts.get() >= 2) {
          return true;
        } else {
          if (System.currentTimeMillis() > val + 26) {
            return true;
          } else {
            return false;
          }
        }
      } else {
        return true;
      }
    }
    return false;
  }

  void record(PacketNumberSpace space, boolean ack, long nextPacketNumber, long timestamp) {
    pendingNumbers.add(nextPacketNumber);
    if (ack) {
      // Keep the earliest pending time; only set it when none is recorded yet.
      this.timestamp.updateAndGet(x -> firstValid(timestamp, x));
      if (space == PacketNumberSpace.App) {
        attempts.incrementAndGet();
      }
    }
  }
}
