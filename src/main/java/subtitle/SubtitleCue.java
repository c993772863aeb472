package subtitle;

/**
 * One subtitle: its text (lines joined with <br />) and when it shows.
 */
public class SubtitleCue {
    public SubtitleTime startTime;
    public SubtitleTime endTime;
    /**
     * Empty until the first text line; later lines are joined with <br />.
     */
    public String text;
}
