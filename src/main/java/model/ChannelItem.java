package model;

/**
 * One live channel as the lists show it: a row of iptvlist, or the search entry of the channel
 * list (channel class "__SEARCH__").
 */
public class ChannelItem {
    String mid;
    String name;
    String category;
    boolean locked;
    String url;
    int id;
    String channelClass;
    String channelId;
    /**
     * The list number; getNumber shows 0 or a negative value as an empty string, and e.g. 7 as
     * "7".
     */
    int num;

    /** Arguments 6, 8 and 10 are not kept: nothing reads them. */
    public ChannelItem(String mid, String name, String category, boolean locked, String url, int unused1,
                       int id, int unused2, String channelClass, boolean unused3, String channelId, int num) {
        // Arguments are stored as given, so a null name or url stays null.
        this.mid = mid;
        this.name = name;
        this.category = category;
        this.locked = locked;
        this.url = url;
        this.id = id;
        this.channelClass = channelClass;
        this.channelId = channelId;
        this.num = num;
    }

    public String getMid() { return mid; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public boolean isLocked() { return locked; }
    public String getUrl() { return url; }
    public int getId() { return id; }
    public String getChannelClass() { return channelClass; }
    /** The EPG chid and logo name (iptvlist.sc). */
    public String getChannelId() { return channelId; }
    public int getNum() { return num; }
    /** The number as the list shows it; the search entry has none. */
    public String getNumber() { return num > 0 ? "" + num : ""; }
}
