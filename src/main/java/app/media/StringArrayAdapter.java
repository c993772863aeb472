/*
 * Shows a String array with the platform select_dialog_item row and recolors the text for the dark
 * dialog style; FileChooser uses it for its listing.
 */
package app.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valvibex.iptvauth.R;

public class StringArrayAdapter extends ArrayAdapter<String> {
    private String[] items;
    Context context;
    public StringArrayAdapter(@NonNull Context context,  String[] items) {
        super(context, android.R.layout.select_dialog_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView when given one and binds the item; the text is then
        // set from items and recolored.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(items[position]);
        // Color is applied on every call, so recycled rows keep the dark-theme color.
        textView.setTextColor(context.getColor(R.color.default_text_dark));
        return view;
    }
}
