package app.channels;

/**
 * Where the transfer figures of the finished network requests go. Nothing in the app reads them,
 * so none are kept.
 */
public class NetworkStats {
    /**
     * Nothing is stored, so an instance holds no state and every call returns with no effect.
     */
    public NetworkStats(long windowSeconds) {
    }

    /** One finished request: when it ended, the bytes it received and how long it took. */
    public void record(long endTimeMs, long receivedBytes, long durationMs) {
    }
}
