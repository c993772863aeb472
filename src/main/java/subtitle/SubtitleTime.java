package subtitle;

/**
 * A cue's start or end time.
 */
public class SubtitleTime {
    /**
     * Milliseconds from the start of the file, as parsed from hh:mm:ss,mmm.
     */
    private final long millis;

    public SubtitleTime(long millis) {
        this.millis = millis;
    }

    public long toMillis() {
        return millis;
    }
}
