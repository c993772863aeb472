/*
 * Renders LinkItem rows for a link list, each with a title, an optional Glide-loaded thumbnail and
 * a QR code of the item's URL. QrEncoder draws the code as a 100 dp square. The activity is held
 * weakly and read on each row for the inflater, the Glide context and the display metrics.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.MainActivity;
import com.google.zxing.BarcodeFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import model.LinkItem;

public class LinkTreeAdapter extends ArrayAdapter<LinkItem> {
    ArrayList<LinkItem> items;
    private WeakReference<MainActivity> activityRef;

    public LinkTreeAdapter(MainActivity activity, ArrayList<LinkItem> items) {
        super(activity, R.layout.dialog_linktree_item, items);
        activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.dialog_linktree_item, parent, false);

        LinkItem item = items.get(position);
        TextView tv = rowView.findViewById(R.id.title);
        tv.setText(item.getTitle());
        // An empty thumbnail string skips the Glide load. dontTransform stops Glide from cropping
        // or scaling the image to fit the view.
        if(!item.getThumbnail().equals("")){
            RequestOptions requestOptions = new RequestOptions().dontTransform();
            Glide.with(activityRef.get()).load(item.getThumbnail()).apply(requestOptions).into((ImageView)rowView.findViewById(R.id.thumb));
        }
        // setClipToOutline exists from API 21, so older devices show the thumbnail unclipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) rowView.findViewById(R.id.thumb).setClipToOutline(true);
        // The thumbnail view is made visible even when no image was loaded into it.
        rowView.findViewById(R.id.thumb).setVisibility(View.VISIBLE);

        try {
            // 100 dp converted to pixels for this screen (300 px at density 3.0), used as both QR
            // width and height.
            int linkTreeQrSize =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    activityRef.get().getResources().getDisplayMetrics());

            // Any exception thrown while encoding, or a null bitmap, leaves the QR view without an
            // image while the row still renders.
            Bitmap bm = QrEncoder.encodeAsBitmap(
                    item.getUrl(), BarcodeFormat.QR_CODE, linkTreeQrSize, linkTreeQrSize);
            if(bm != null){
                ((ImageView)rowView.findViewById(R.id.qr)).setImageBitmap(bm);
            }
        }catch (Exception e){

        }

        return rowView;
    }


}
