/*
 * Shows a list of Category items as vod_letter_item rows, each showing only the category's title.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import model.Category;

public class CategoryAdapter extends ArrayAdapter<Category> {
    ArrayList<Category> categories;
    /**
     * Held weakly so the adapter does not keep the activity alive; getView dereferences it for
     * every row it builds.
     */
    private WeakReference<MainActivity> activityRef;

    public CategoryAdapter(MainActivity activity, ArrayList<Category> items) {
        super(activity, R.layout.vod_letter_item, items);
        activityRef = new WeakReference<>(activity);
        this.categories = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call, so convertView is never reused and no state
        // carries between rows.
        View rowView = inflater.inflate(R.layout.vod_letter_item, parent, false);

        // position indexes the same list given to the constructor and the superclass.
        Category category = categories.get(position);

        TextView tv = rowView.findViewById(R.id.tvTitle);
        tv.setText(category.getTitle());

        return rowView;
    }


}
