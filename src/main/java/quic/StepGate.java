package quic;

import java.util.concurrent.atomic.AtomicInteger;

final class StepGate {

    private final AtomicInteger threshold = new AtomicInteger(1);
    private final AtomicInteger arrivals = new AtomicInteger(0);

    private static int twice(int value) {
        return value * 2;
    }

    /**
     * Runs the action on arrivals 1, 2, 4, 8 and so on, because the threshold doubles with each
     * run.
     */
    public void arrive(Runnable action) {
        int arrival = arrivals.incrementAndGet();
        // Doubled before the action runs, so an arrival during the action meets the new threshold.
        if (threshold.compareAndSet(arrival, twice(arrival))) {
            action.run();
        }
    }
}
