/*
 * Lists SeasonItem entries as layout_rows_episode rows, labelling season 0 with the localized
 * "all" string and every other season with its title.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvibex.iptvauth.R;

import model.SeasonItem;

import java.util.ArrayList;

public class SeasonAdapter extends ArrayAdapter<SeasonItem> {
    ArrayList<SeasonItem> seasons;
    Context context;
    public TextView nameView;

    public SeasonAdapter(Context context,  ArrayList<SeasonItem> seasonItems) {
        // getView inflates its own row layout, so the resource given here is not the one rows are
        // built from.
        super(context, R.layout.layout_rows, seasonItems);
        this.context = context;
        this.seasons = seasonItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_rows_episode, parent, false);
        // nameView is overwritten on each call, so it holds the label of the most recently built
        // row, not of any fixed position.
        nameView = rowView.findViewById(R.id.genreName);
        // A position past the list end yields a row with no label set instead of throwing.
        if(position < seasons.size()) {
            if(seasons.get(position).getSeason() == 0){
                nameView.setText(context.getString(R.string.all));
            }else{
                nameView.setText(seasons.get(position).getTitle());
            }

        }
        return rowView;
    }


}
