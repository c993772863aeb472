package model;

/**
 * One entry of a popup menu: an icon and a text, and for a stream entry its urls. An entry with
 * the download icon is a download.
 */
public class PopupItem {
    int iconResId;
    String text;
    String url2;

    public PopupItem(int iconResId, String text) {
        // The short form gives empty urls, never null.
        this(iconResId, text, "", "");
    }

    /** The url is not kept: nothing reads it. */
    public PopupItem(int iconResId, String text, String url, String url2) {
        this.iconResId = iconResId;
        this.text = text;
        this.url2 = url2;
    }

    public int getIconResId() { return iconResId; }
    public String getText() { return text; }
    public String getUrl2() { return url2; }
    /**
     * An entry is a download only by its icon, so any entry built with icon_down_n counts as one.
     */
    public boolean isDownload() { return iconResId == com.valvibex.iptvauth.R.drawable.icon_down_n; }
}
