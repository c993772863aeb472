package model;

/**
 * One menu entry: an icon and a title.
 */
public class MenuItem2 {
    int iconResId;
    String title;

    /**
     * drawableRes is an Android drawable resource id, shown as the entry's icon.
     */
    public MenuItem2(int drawableRes, String title) {
        this.iconResId = drawableRes;
        this.title = title;
    }

    public int getIconResId() { return iconResId; }
    public String getTitle() { return title; }
}
