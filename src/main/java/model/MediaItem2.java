package model;

/**
 * A title of a category page (VodAdapter's tiles). Kinds by type: 0 movie, 1 series, 2 anime (the
 * page's Item type); 3 series episode, 4 anime episode (season set), 5 live channel, 6/7/8 movie,
 * series and anime category links. A series keeps its name as category and its episode list's id
 * (the Item's url) as category id.
 */
public class MediaItem2 {
    /**
     * type decides which is* test holds; a value outside 0 to 8 makes them all false.
     */
    int type;
    String id;
    String name;
    boolean locked;
    String subtitle;
    String urlMap;
    String category;
    String categoryId;
    String url;
    String url2;
    String rating;
    int season;
    boolean isNew;
    /**
     * The IMDb fields start empty, so a title that never gets setImdbInfo shows blank text, not
     * null.
     */
    String story = "";
    String director = "";
    String actor = "";
    String genre1 = "";
    String genre2 = "";
    String genre3 = "";
    String release = "";

    public MediaItem2(int type, String id, String name, boolean locked, String subtitle, String urlMap, String category,
                      String categoryId, String url, String url2, String rating, int season, boolean isNew) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.locked = locked;
        this.subtitle = subtitle;
        this.urlMap = urlMap;
        this.category = category;
        this.categoryId = categoryId;
        this.url = url;
        this.url2 = url2;
        this.rating = rating;
        this.season = season;
        this.isNew = isNew;
    }

    /**
     * Also replaces the rating given to the constructor; every value is taken as given.
     */
    public void setImdbInfo(String story, String rating, String director, String actor, String genre1, String genre2,
                            String genre3, String release) {
        this.story = story;
        this.rating = rating;
        this.director = director;
        this.actor = actor;
        this.genre1 = genre1;
        this.genre2 = genre2;
        this.genre3 = genre3;
        this.release = release;
    }

    public int getType() { return type; }
    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isLocked() { return locked; }
    public String getSubtitle() { return subtitle; }
    public String getUrlMap() { return urlMap; }
    public String getCategory() { return category; }

    /** A title belongs to one category, whichever index the caller is on. */
    public String getCategoryId(int index) { return categoryId; }

    public String getUrl() { return url; }
    public String getUrl2() { return url2; }
    public String getRating() { return rating; }
    public int getSeason() { return season; }
    public boolean isNew() { return isNew; }
    public String getStory() { return story; }
    public String getDirector() { return director; }
    public String getActor() { return actor; }
    public String getGenre1() { return genre1; }
    public String getGenre2() { return genre2; }
    public String getGenre3() { return genre3; }
    public String getRelease() { return release; }

    /**
     * Built from id alone, e.g. id 42 gives .../catalog/files/42/poster.jpg.
     */
    public String getPosterUrl() { return "http://posters.example/catalog/files/" + id + "/poster.jpg"; }

    /** The pages carry no icon, no dubbing flag and no resume position. */
    public String getIcon() { return ""; }
    public boolean isDubbed() { return false; }
    public int getDuration() { return 0; }
    public int getPosition() { return 0; }

    public boolean isMovie() { return type == 0; }
    /**
     * Episodes (3 and 4) also count as series or anime, so test isEpisode first where the two must
     * differ.
     */
    public boolean isSeries() { return type == 1 || type == 3; }
    public boolean isAnime() { return type == 2 || type == 4; }
    public boolean isEpisode() { return type == 3 || type == 4; }
    public boolean isChannel() { return type == 5; }
    public boolean isMovieCategory() { return type == 6; }
    public boolean isSeriesCategory() { return type == 7; }
    public boolean isAnimeCategory() { return type == 8; }
}
