/*
 * Builds each popup-menu row from a PopupItem, showing the item's icon resource and its text.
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

import model.PopupItem;

/**
 * Rows of a popup menu: each entry's icon and text.
 */
public class PopupAdapter extends ArrayAdapter<PopupItem> {
    /**
     * This is the same list given to the superclass, so added items show after
     * notifyDataSetChanged.
     */
    private final ArrayList<PopupItem> items;

    public PopupAdapter(Context context, ArrayList<PopupItem> items) {
        super(context, R.layout.vod_popup_item, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and is not attached to the parent. The ListView
        // places it.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.vod_popup_item, parent, false);
        ((ImageView) rowView.findViewById(R.id.icon)).setImageResource(items.get(position).getIconResId());
        ((TextView) rowView.findViewById(R.id.title)).setText(items.get(position).getText());
        return rowView;
    }
}
