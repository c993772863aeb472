package model;

/**
 * One category of the catalogue's top list (an ItemCategory of the catalogue page).
 */
public class ItemResult {
    String name;
    String url;
    boolean isNew;
    boolean adult;

    /**
     * Both flags are kept as given; nothing here derives them from the name or url.
     */
    public ItemResult(String name, String url, boolean isNew, boolean adult) {
        this.name = name;
        this.url = url;
        this.isNew = isNew;
        this.adult = adult;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public boolean isNew() { return isNew; }
    public boolean isAdult() { return adult; }
}
