package ads;

/**
 * One ad as the /ads/ answer describes it, and when the player last asked for one.
 */
public class AdConfig {
    public boolean show;
    /**
     * Starts as an empty string rather than null, so it can be read before any answer has set it.
     */
    public String ts = "";
    public long marginTop, marginRight, width, height, percent, alpha;
    public String sid;
    // seconds the ad stays up
    public long timeout;
    public long interval, repeat;
    public long msgSize;
    public String msgColor;
    // seconds between two asks
    public long checkInterval;
    public long time1, time2, time3;
    public String url, urlText, message;
    // elapsedRealtime of the last ask
    public long lastCheckTime;
}
