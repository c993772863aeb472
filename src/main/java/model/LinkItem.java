package model;

/**
 * A row of the linktree table: a title, its thumbnail image URL and the link's URL.
 */
public class LinkItem {
    String title;
    String thumbnail;
    String url;

    /**
     * Values are kept as given; the thumbnail is a URL, not a loaded image.
     */
    public LinkItem(String title, String thumbnail, String url) {
        this.title = title;
        this.thumbnail = thumbnail;
        this.url = url;
    }

    public String getTitle() { return title; }
    public String getThumbnail() { return thumbnail; }
    public String getUrl() { return url; }
}
