/*
 * Holds pending frames in a thread-safe deque. Each frame is wrapped in an entry whose priority is
 * the frame's payload length, and pollWithin hands out the first entry that fits a size limit.
 */
package quic;

import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;

final class PendingQueue {

    private final Deque queue = new ConcurrentLinkedDeque();

    private static QuicFrame passThroughFirst(QuicFrame frame, Integer limit) {
        return frame;
    }

    private static QuicFrame passThroughLast(QuicFrame frame, Integer limit) {
        return frame;
    }

    void enqueueLast(QuicFrame frame) {
        // The entry's function ignores the level it is given and always returns this same frame.
        this.queue.addLast(new PendingEntry(frame.getPayloadLength(), (level) -> {
            return passThroughFirst(frame, (Integer)level);
        }));
    }

    void enqueueWithPriority(Function<Integer, QuicFrame> fn, int priority) {
        this.queue.addLast(new PendingEntry(priority, fn));
    }

    public void clearAll() {
        this.queue.clear();
    }

    boolean hasPending() {
        return !this.queue.isEmpty();
    }

    void enqueueFirst(QuicFrame frame) {
        this.queue.addFirst(new PendingEntry(frame.getPayloadLength(), (level) -> {
            return passThroughLast(frame, (Integer)level);
        }));
    }

    // Removes and returns the first entry that fits within maxPriority
    public PendingEntry pollWithin(int maxPriority) {
        if (maxPriority < 1) {
            return null;
        } else {
            // Scans from the head and unlinks the first entry whose priority is at most
            // maxPriority, leaving larger ones in place. With sizes 900 then 300 and a limit of
            // 500, the 300 entry is returned and 900 stays first.
            Iterator iterator = this.queue.iterator();

            PendingEntry entry;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                entry = (PendingEntry)iterator.next();
            } while(entry.priority() > maxPriority);

            iterator.remove();
            return entry;
        }
    }
}
