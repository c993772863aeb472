/*
 * Turns a list of MenuItem2 entries into menu rows, each inflated from the dark menu item layout
 * and filled with the item's icon resource and title.
 */
package app.channels;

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

public class MenuAdapter extends ArrayAdapter<MenuItem2> {

    Context context;
    ArrayList<MenuItem2> items;

    public MenuAdapter(Context context, ArrayList<MenuItem2> items) {
        super(context, R.layout.layout_menu_item_dark, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for every position and the recycled view argument is ignored, so
        // each row costs a full inflation.
        View v = inflater.inflate(R.layout.layout_menu_item_dark, parent, false);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(items.get(position).getIconResId());
        ((TextView) v.findViewById(R.id.menu)).setText(items.get(position).getTitle());
        return v;
    }

}
