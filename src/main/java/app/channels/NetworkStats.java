package app.channels;

import java.util.ArrayDeque;

/**
 * Transfer figures of the finished network requests of the last windowSeconds.
 */
public class NetworkStats {
    private final long windowMs;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    public NetworkStats(long windowSeconds) {
        this.windowMs = windowSeconds * 1000L;
    }

    /** Records one finished request: when it ended, the bytes it received and how long it took. */
    public synchronized void record(long endTimeMs, long receivedBytes, long durationMs) {
        samples.addLast(new long[]{endTimeMs, receivedBytes, durationMs});
        while (!samples.isEmpty() && samples.peekFirst()[0] < endTimeMs - windowMs) {
            samples.removeFirst();
        }
    }
}
