package subtitle;

import java.util.TreeMap;

/**
 * The cues of a subtitle file by start time in ms.
 */
public class SubtitleTrack {
    /**
     * Sorted by start ms; one cue per start time, and a later put with the same start replaces the
     * earlier cue.
     */
    public TreeMap<Long, SubtitleCue> cues = new TreeMap<>();
}
