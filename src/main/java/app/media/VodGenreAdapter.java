/*
 * Lists ItemResult genres as vod_genre_item rows, each with its name and, for items flagged as
 * new, a new marker.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvibex.iptvauth.R;

import java.util.ArrayList;

import model.ItemResult;

public class VodGenreAdapter extends ArrayAdapter<ItemResult> {

    ArrayList<ItemResult> items;
    Context context;
    public TextView nameView;

    public VodGenreAdapter(Context context, ArrayList<ItemResult> items) {
        super(context, R.layout.vod_genre_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.vod_genre_item, parent, false);
        // nameView is overwritten for each row and ends up pointing at the latest one built.
        nameView = rowView.findViewById(R.id.genreName);
        nameView.setText(items.get(position).getName());
        // Only the visible case is set; each row is freshly inflated, so other items keep the
        // layout's default visibility.
        if(items.get(position).isNew()) rowView.findViewById(R.id.ivNew).setVisibility(View.VISIBLE);
        return rowView;
    }
}
