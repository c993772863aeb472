/*
 * Builds each row of a channel history list by choosing a dark or light row layout from
 * AuthManager.isSupported(), filling in the name and number, and looking up the programme airing
 * now in the hosting PlayActivity's EPG database. It also loads a channel logo through Glide. The
 * context passed in must be a PlayActivity, because the constructor casts it and getView reads its
 * epgManager and logo version. Rows are inflated fresh on every call, and the recycled view
 * argument is never reused.
 */
package app.channels;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;

import java.util.ArrayList;

import model.ChannelItem;

public class HistoryChannelAdapter extends ArrayAdapter<ChannelItem> {

    Context context;
    ArrayList<ChannelItem> channels;
PlayActivity activity;
    public HistoryChannelAdapter(Context context, ArrayList<ChannelItem> channels) {
        super(context, R.layout.layout_chlist_item, channels);
        this.context = context;
        this.channels = channels;
        // The cast throws ClassCastException if the adapter is created with any other Context, so
        // only a PlayActivity may host it.
        activity = (PlayActivity) context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (AuthManager.isSupported()) {
            v = inflater.inflate(R.layout.layout_historylist_item_dark, parent, false);
        } else {
            v = inflater.inflate(R.layout.layout_historylist_item, parent, false);
        }
        ((TextView) v.findViewById(R.id.chName)).setText(channels.get(position).getName());
        ((TextView) v.findViewById(R.id.chNum)).setText(channels.get(position).getNumber());
        DatabaseUtils.sqlEscapeString(channels.get(position).getChannelClass());
        String cid = DatabaseUtils.sqlEscapeString(channels.get(position).getChannelId());
        // EPG start times are compared in seconds, so the millisecond clock is divided by 1000.
        long nowSeconds=System.currentTimeMillis()/1000;
        Cursor cur = null;
        // The query runs only if the fetch lock is obtained within tryLockFetchFor(300); otherwise
        // cur stays null and the now-playing line is hidden. The lock is released right after
        // rawQuery, so it covers only the query call.
        if (AuthManager.tryLockFetchFor(300)) {
            // Picks the latest type-0 entry for this channel that has already started. With
            // entries starting at 100 and 200 and nowSeconds 150, the entry starting at 100 is
            // chosen. Its stop time is not checked, and column 2 is the title.
            cur = activity.epgManager.epgDatabase.rawQuery("select start,stop,title,descr from epg where chid=" + cid + " and type=0 and start<=" + nowSeconds + " order by start desc limit 1", null);
            AuthManager.unlockFetch();
        }
        if (cur != null) {
            cur.moveToFirst();
            // An empty result means nothing has started yet, so the line is hidden instead of
            // keeping the layout's placeholder text.
            if (cur.getCount() > 0) {
                ((TextView) v.findViewById(R.id.epgNow)).setText(cur.getString(2));
            } else {
                v.findViewById(R.id.epgNow).setVisibility(View.INVISIBLE);
            }
            cur.close();
        } else {
            v.findViewById(R.id.epgNow).setVisibility(View.INVISIBLE);
        }
        // Entries whose channel class is "__SEARCH__" show the search drawable and never an EPG
        // line, which overrides whatever the query set above.
        if (channels.get(position).getChannelClass().equals("__SEARCH__")) {
            v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.search_icon);
            v.findViewById(R.id.epgNow).setVisibility(View.INVISIBLE);
        } else {
            // Channels with an empty id get no logo request and keep the layout's default icon
            // visibility.
            if (!"".equals((channels.get(position)).getChannelId())) {
                // RGB_565 uses half the bitmap memory of ARGB_8888. The signature built from the
                // activity's logo version makes Glide treat cached logos as stale once that
                // version changes.
                RequestOptions options = new RequestOptions()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .signature(new MediaStoreSignature("", activity.getLogoVersion(), 0))
                        .dontTransform();
                // The logo URL is base + "/iptv_duo/files/" + channelId + ".png", with the base
                // switched between fallbackUrl and httpApiUrl by the EPG manager. Memory caching
                // is skipped and the request runs at low priority.
                if (activity.epgManager.useFallbackServer()) {
                    Glide.with(context).load(AuthManager.fallbackUrl + "/iptv_duo/files/" + channels.get(position).getChannelId() + ".png").apply(options).skipMemoryCache(true).priority(Priority.LOW).into((ImageView) v.findViewById(R.id.icon));
                } else {
                    Glide.with(context).load(AuthManager.httpApiUrl + "/iptv_duo/files/" + channels.get(position).getChannelId() + ".png").apply(options).skipMemoryCache(true).priority(Priority.LOW).into((ImageView) v.findViewById(R.id.icon));
                }
                v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }
        }
         // The lock icon uses GONE rather than INVISIBLE, so unlocked rows reserve no space for
         // it.
         if (channels.get(position).isLocked()) {
            v.findViewById(R.id.ivLock).setVisibility(View.VISIBLE);
        } else {
             v.findViewById(R.id.ivLock).setVisibility(View.GONE);
         }
        return v;
    }
}
