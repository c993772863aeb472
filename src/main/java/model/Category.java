package model;

/**
 * A category link: its title and the URL of its page.
 */
public class Category {
    String title;
    String url;

    /**
     * Both values are kept as given, null included.
     */
    public Category(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() { return title; }
    public String getUrl() { return url; }
}
