/*
 * Builds rows for a soccer match list, each showing the broadcasting channel's logo and name, a
 * start–stop or kickoff time, a live badge, a reservation marker, the competition icon and name,
 * and the match title. The activity is held through a WeakReference and dereferenced with get()
 * throughout getView, which expects the PlayActivity to still exist while rows are built. The
 * 24-hour or 12-hour time pattern is chosen once in the constructor. Both image loads in a row
 * share one set of Glide options keyed on the activity's logo version.
 */
package app.channels;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import model.SoccerChannel;

public class SoccerChannelAdapter extends ArrayAdapter<SoccerChannel> {
    private WeakReference<PlayActivity> activityRef;
    ArrayList<SoccerChannel> channels;
    SimpleDateFormat timeFormat;

    public SoccerChannelAdapter(PlayActivity context, ArrayList<SoccerChannel> channels) {
        super(context, R.layout.dialog_channellist_soccer_item, channels);

        activityRef = new WeakReference<>(context);
        this.channels = channels;
        // The pattern follows the device's 24-hour setting at construction, so a later change to
        // that setting is not picked up by this adapter.
        if (android.text.format.DateFormat.is24HourFormat(activityRef.get())) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("h:mm aaa");
        }
        // Times are rendered in the device's default time zone.
        timeFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_channellist_soccer_item, parent, false);
        SoccerChannel channel = channels.get(position);

        // The signature from getLogoVersion() invalidates Glide cache entries when the logo
        // version changes, and dontTransform stops Glide from applying transformations.
        RequestOptions options = new RequestOptions()
                .signature(new MediaStoreSignature("", activityRef.get().getLogoVersion(), 0))
                .dontTransform();

        // The logo URL is base + "/iptv_duo/files/" + logoId + ".png", with the base chosen by
        // useFallbackServer().
        if (activityRef.get().epgManager.useFallbackServer()) {
            Glide.with(activityRef.get()).load(AuthManager.fallbackUrl + "/iptv_duo/files/" + channel.getLogoId() + ".png").apply(options).into((ImageView) v.findViewById(R.id.chicon));
        } else {
            Glide.with(activityRef.get()).load(AuthManager.httpApiUrl + "/iptv_duo/files/" + channel.getLogoId() + ".png").apply(options).into((ImageView) v.findViewById(R.id.chicon));
        }

        v.findViewById(R.id.chicon).setVisibility(View.VISIBLE);

        ((TextView) v.findViewById(R.id.chname)).setText(channel.getChannelName());


        String timeString;
        long now = System.currentTimeMillis();
        // Channel times are in seconds, and multiplying by 1000L converts them to milliseconds
        // using long arithmetic.
        long startMs = channel.getStartTime() * 1000L;
        long stopMs = channel.getStopTime() * 1000L;
        // A zero start time means there is no start/stop pair, so the kickoff time is shown and
        // used for the live badge instead.
        if (startMs != 0) {
            timeString = timeFormat.format(new Date(startMs));
            if (stopMs != 0) {
                timeString += "\n ~ " + timeFormat.format(new Date(stopMs));
            }
            // The live window is start inclusive, stop exclusive: with a start of 20:00 and a stop
            // of 22:00, 21:59 is live but 22:00 is not. When stopMs is 0, now < 0 fails, so the
            // row is never shown as live.
            if (startMs <= now && now < stopMs) {
                v.findViewById(R.id.live).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.live).setVisibility(View.INVISIBLE);
            }
        } else {
            long kickoffMs = channel.getKickoffTime() * 1000L;
            timeString = timeFormat.format(new Date(kickoffMs));

            // without a start/stop pair a match counts as live for two hours after kickoff
            if (kickoffMs <= now && now < kickoffMs + 2 * 60 * 60 * 1000) {
            v.findViewById(R.id.live).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.live).setVisibility(View.INVISIBLE);
        }
        }
        // INVISIBLE keeps the reservation marker's space, so row layouts line up whether or not a
        // match is reserved.
        if (channel.isReserved()) {
            v.findViewById(R.id.reservation).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.reservation).setVisibility(View.INVISIBLE);
        }

        ((TextView) v.findViewById(R.id.date)).setText(timeString);

        // The competition icon comes from the soccertv subfolder, and getCompetitionIcon() is used
        // as the full file name with no extension added.
        if (activityRef.get().epgManager.useFallbackServer()) {
            Glide.with(activityRef.get()).load(AuthManager.fallbackUrl + "/iptv_duo/files/soccertv/" + channel.getCompetitionIcon()).apply(options).into((ImageView) v.findViewById(R.id.competition_icon));
        } else {
            Glide.with(activityRef.get()).load(AuthManager.httpApiUrl + "/iptv_duo/files/soccertv/" + channel.getCompetitionIcon()).apply(options).into((ImageView) v.findViewById(R.id.competition_icon));
        }

        ((TextView) v.findViewById(R.id.competition_name)).setText(channel.getCompetitionName());
        ((TextView) v.findViewById(R.id.title)).setText(channel.getTitle().replace("(Penalty Win)", activityRef.get().getString(R.string.penalty_win)));

        return v;
    }
}
