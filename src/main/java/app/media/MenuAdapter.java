/*
 * Builds each VOD menu row from a MenuItem2, setting the icon resource and title into the dark
 * live-menu layout.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvibex.iptvauth.R;

import java.util.ArrayList;

import model.MenuItem2;

/**
 * Rows of the VOD menu: each entry's icon and title, in the live menu's row layout.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem2> {
    /**
     * This is the same list handed to the superclass, so the count and the rows come from one
     * source.
     */
    private final ArrayList<MenuItem2> items;

    public MenuAdapter(Context context, ArrayList<MenuItem2> items) {
        super(context, R.layout.layout_menu_item_dark, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for each position and is not attached to the parent, which adds it
        // itself.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_item_dark, parent, false);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(items.get(position).getIconResId());
        ((TextView) v.findViewById(R.id.menu)).setText(items.get(position).getTitle());
        return v;
    }
}
