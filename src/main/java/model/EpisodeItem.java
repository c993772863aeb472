package model;

/**
 * An episode row of the episode table. Its streams are the JSON list urlmap
 * ([{text, url, url2, srt}]).
 */
public class EpisodeItem {
    String mid;
    String name;
    boolean locked;
    String srt;
    String url;
    /**
     * Kept as the raw JSON text; getStreamOptions hands it back unparsed.
     */
    String urlmap;
    boolean isNew;
    int season;

    /** genre, url2 and urlXML are not kept: nothing reads them. */
    public EpisodeItem(String mid, String genre, String name, boolean locked, String srt, String url, String url2,
                       String urlmap, String urlXML, boolean isNew, int season) {
        this.mid = mid;
        this.name = name;
        this.locked = locked;
        this.srt = srt;
        this.url = url;
        this.urlmap = urlmap;
        this.isNew = isNew;
        this.season = season;
    }

    public String getMid() { return mid; }
    public String getName() { return name; }
    public boolean isLocked() { return locked; }
    /**
     * getSubtitle returns the srt argument unchanged.
     */
    public String getSubtitle() { return srt; }
    public String getUrl() { return url; }
    public String getStreamOptions() { return urlmap; }
    public boolean isNew() { return isNew; }
    public int getSeason() { return season; }
}
