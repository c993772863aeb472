/*
 * Builds one list row per episode, showing its name and, only when the episode says so, the lock
 * and "new" icons.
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

import model.EpisodeItem;

/**
 * Rows of the series dialog's episode list: the episode's name, its lock and its "new" badge.
 */
public class EpisodeAdapter extends ArrayAdapter<EpisodeItem> {
    /**
     * This is the same list passed to the superclass, so changes to it reach the adapter on
     * notifyDataSetChanged.
     */
    private final ArrayList<EpisodeItem> episodes;

    public EpisodeAdapter(Context context, ArrayList<EpisodeItem> episodes) {
        super(context, R.layout.vod_episode_item, episodes);
        this.episodes = episodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call. It is not attached to the parent, so the ListView
        // itself adds it.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.vod_episode_item, parent, false);
        EpisodeItem episode = episodes.get(position);
        ((TextView) rowView.findViewById(R.id.title)).setText(episode.getName());
        // Hidden icons use GONE rather than INVISIBLE, so they take no space in the row.
        rowView.findViewById(R.id.ivLock).setVisibility(episode.isLocked() ? View.VISIBLE : View.GONE);
        rowView.findViewById(R.id.ivNew).setVisibility(episode.isNew() ? View.VISIBLE : View.GONE);
        return rowView;
    }
}
