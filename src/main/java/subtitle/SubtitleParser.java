/*
 * Parses SubRip text from a stream, line by line, into a SubtitleTrack keyed by start time in ms.
 * A timing line opens a new cue, a blank line closes it, and other lines are joined onto the open
 * cue with <br />. Lines that come while no cue is open, such as block numbers, are dropped.
 */
package subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SubRip (.srt) subtitles: numbered blocks of "hh:mm:ss,mmm --> hh:mm:ss,mmm" and text lines.
 */
public class SubtitleParser {
    private static final Pattern TIMES = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})");

    public SubtitleTrack parse(String fileName, InputStream in) throws IOException {
        // The extension check ignores case; any other name fails before the stream is read.
        if (!fileName.toLowerCase().endsWith(".srt"))
            throw new IOException("not a SubRip file: " + fileName);
        SubtitleTrack track = new SubtitleTrack();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        SubtitleCue cue = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            Matcher m = TIMES.matcher(line);
            if (m.find()) {
                cue = new SubtitleCue();
                cue.startTime = new SubtitleTime(millis(m, 1));
                cue.endTime = new SubtitleTime(millis(m, 5));
                cue.text = "";
                // A later cue with the same start time replaces the earlier one in the map.
                track.cues.put(cue.startTime.toMillis(), cue);
            } else if (line.isEmpty()) {
                cue = null;
            } else if (cue != null) {
                cue.text = cue.text.isEmpty() ? line : cue.text + "<br />" + line;
            }
        }
        reader.close();
        return track;
    }

    private static long millis(Matcher m, int group) {
        // Milliseconds are padded on the right: ",5" gives 500 and ",05" gives 50, so 01:02:03,5
        // is ((1*60+2)*60+3)*1000+500 = 3723500.
        String ms = (m.group(group + 3) + "00").substring(0, 3);
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(ms);
    }
}
