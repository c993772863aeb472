package model;

/**
 * A season of the series in the episode table; season 0 stands for all episodes.
 */
public class SeasonItem {
    int season;

    public SeasonItem(int season) {
        this.season = season;
    }

    public int getSeason() { return season; }
    /**
     * Season 0 is titled "Season 0" as well; there is no special text for it.
     */
    public String getTitle() { return "Season " + season; }
}
