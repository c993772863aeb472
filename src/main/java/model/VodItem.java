package model;

/**
 * One title of the VOD catalogue, an Item of a category page or a favmovie row: its streams are
 * the JSON list urlmap, rating is the IMDb average.
 */
public class VodItem {
    String mid;
    String title;
    String url;
    String url2;
    String subtitle;
    boolean locked;
    String genre;
    String urlMap;
    String rating;
    boolean isNew;
    /** 0 a movie; 1 a series, 2 an anime (a favlist row), whose episodes EpisodeDialog lists. */
    int type;

    public VodItem(String mid, String title, String url, String url2, String subtitle, boolean locked,
                   String genre, String urlMap, String rating, boolean isNew) {
        this.mid = mid;
        this.title = title;
        this.url = url;
        this.url2 = url2;
        this.subtitle = subtitle;
        this.locked = locked;
        this.genre = genre;
        this.urlMap = urlMap;
        this.rating = rating;
        this.isNew = isNew;
    }

    /**
     * getId and getMid both return mid.
     */
    public String getId() { return mid; }
    public String getMid() { return mid; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getUrl2() { return url2; }
    public String getSubtitle() { return subtitle; }
    public boolean isLocked() { return locked; }
    public String getGenre() { return genre; }
    public String getUrlMap() { return urlMap; }
    public String getRating() { return rating; }
    public boolean isNew() { return isNew; }
    public int getType() { return type; }

    /**
     * Returns this, so a row can be built and typed in one expression; without the call type stays
     * 0, a movie.
     */
    public VodItem setType(int type) {
        this.type = type;
        return this;
    }
}
