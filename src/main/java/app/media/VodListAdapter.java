/*
 * Lists VodItem entries as rows with a poster that Glide loads from a path built from the item's
 * mid, plus the title and lock and new markers. Every row is freshly inflated, and both markers
 * have their visibility set explicitly either way.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.R;

import java.util.ArrayList;

import model.VodItem;

public class VodListAdapter extends ArrayAdapter<VodItem> {
    private final Context context;
    private final ArrayList<VodItem> vods;

    public VodListAdapter(Context context, ArrayList<VodItem> values) {
        super(context, R.layout.vod_vod_listitem, values);
        this.context = context;
        this.vods = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.vod_vod_listitem, parent, false);


        ImageView imageView = rowView.findViewById(R.id.icon);
        // Any exception while starting the load is ignored, and the icon keeps whatever the layout
        // draws.
        try {
            String mid = vods.get(position).getMid();
            // The poster path is keyed by mid. skipMemoryCache makes each bind load again from
            // Glide's disk cache or the network, and a failed load shows no_image.
            Glide.with(context).load("http://media-updates.example/MediaAPI/files/"+mid+"/poster.jpg").skipMemoryCache(true).apply(new RequestOptions()
                    .error(R.drawable.no_image)).into(imageView);
        }catch (Exception e){

        }

        TextView tv = rowView.findViewById(R.id.tvVodTitle);
        tv.setText(vods.get(position).getTitle());

        ImageView ivLock = rowView.findViewById(R.id.ivLock);
        // Both branches set visibility, so the marker matches the item's lock state for each row.
        if(vods.get(position).isLocked()){
            ivLock.setVisibility(View.VISIBLE);
        }else{
            ivLock.setVisibility(View.GONE);
        }

        if(vods.get(position).isNew()){
            rowView.findViewById(R.id.ivNew).setVisibility(View.VISIBLE);
        }else{
            rowView.findViewById(R.id.ivNew).setVisibility(View.GONE);
        }

        return rowView;
    }
}
