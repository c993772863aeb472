/*
 * Shows a banner for video on demand over PlayActivity, with the poster, title, story, a progress
 * bar, elapsed and total time, and buttons for pause, 10-second rewind and fast-forward, and stop.
 * Callers set the text with setContent() before showing, because the show listener reads those
 * fields. Two Handlers drive it: progressHandler refreshes the progress and play state every
 * second while the banner is up, and hideHandler dismisses it after hideTimeout milliseconds. All
 * playback control goes through the activity's position, duration, seek, stop and player members,
 * reached through a weak reference. The dismiss listener stops both timers and hides the story
 * panel.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.PlayActivity;
import com.valvibex.iptvauth.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class VodBannerDialog extends Dialog {

    public interface PlayerHook {
    }

    private ImageButton pauseButton;
    /**
     * Carries only hideRunnable, and every post removes the pending one first, so at most one hide
     * is queued.
     */
    final Handler hideHandler = new Handler();
    Context host;
    SeekBar progressBar;
    private WeakReference<PlayActivity> activityRef;
    boolean is24Hour = true;
    /**
     * Created in onCreate, so the updater and the dismiss listener rely on onCreate having run
     * first.
     */
    private Handler progressHandler;
    private Runnable progressUpdater;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton stopButton;
    /**
     * Prefix for the poster URL built in the show listener.
     */
    String baseUrl;
    String posterName;
    String story;
    String title;
    /**
     * Milliseconds until auto-hide. showTimed() replaces it, and 10000 applies when the banner is
     * shown with plain show().
     */
    int hideTimeout = 10 * 1000;

    public VodBannerDialog(PlayActivity activity, String url, PlayerHook hook) {
        super(activity, R.style.MyDialog);
        host = activity;
        activityRef = new WeakReference<>(activity);
        baseUrl = url;
    }

    public void setContent(String title, String posterName, String story) {
        this.story = story;
        this.posterName = posterName;
        this.title = title;
    }

    /**
     * The show listener queues the hide again with this same timeout and replaces the one queued
     * here.
     */
    public void showTimed(int timeout) {
        hideTimeout = timeout;
        super.show();
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, timeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vodbanner_dark);

        progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused)
                    view.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    view.setBackgroundColor(ContextCompat.getColor(activityRef.get(), R.color.transparent));
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is ignored when playerType is 6, and also for any value other than 7.
                // Only at 7 does it toggle play and pause.
                if (AuthManager.playerType==6) {
                    return;
                } else if (AuthManager.playerType==7) {
                    if (activityRef.get().player.isPlaying()) {
                        activityRef.get().authManager.savedPosition = activityRef.get().getCurrentPosition();
                        activityRef.get().player.pause();
                        // The icon names the action the next click performs: play while paused,
                        // pause while playing.
                        pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                    } else {
                        activityRef.get().player.play();
                        pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
                    }
                }
            }
        });

        rewButton = (ImageButton) findViewById(R.id.rew);
        // Rewind, fast-forward and stop start transparent here, while pause keeps its layout
        // background until it first loses focus.
        rewButton.setBackgroundColor(ContextCompat.getColor(activityRef.get(), R.color.transparent));
        rewButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused)
                    view.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    view.setBackgroundColor(ContextCompat.getColor(activityRef.get(), R.color.transparent));
            }
        });
        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewinds 10 s and clamps at zero, so from a position of 4000 ms the target of
                // -6000 becomes 0.
                long nextTime = activityRef.get().getCurrentPosition() - 10 * 1000L;
                nextTime = (nextTime < 0) ? 0 : nextTime;
                activityRef.get().seekTo((int) nextTime);
            }
        });

        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setBackgroundColor(ContextCompat.getColor(activityRef.get(), R.color.transparent));
        ffwdButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused)
                    view.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    view.setBackgroundColor(ContextCompat.getColor(activityRef.get(), R.color.transparent));
            }
        });
        ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward 10 s. If that passes the end, it lands 5 s before the end instead,
                // but never behind the current position.
                // For example, with a duration of 600000 and a position of 595000, the target
                // 605000 becomes 595000.
                long nextTime = activityRef.get().getCurrentPosition() + 10 * 1000L;
                nextTime = (nextTime > activityRef.get().getDuration()) ?
                        Math.max(activityRef.get().getCurrentPosition(), activityRef.get().getDuration() - 5000) : nextTime;
                // The long target is narrowed back to int for seekTo, which matches the int
                // positions the activity returns.
                activityRef.get().seekTo((int) nextTime);
            }
        });
        stopButton = (ImageButton) findViewById(R.id.stop);
        stopButton.setBackgroundColor(ContextCompat.getColor(activityRef.get(), R.color.transparent));
        stopButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused)
                    view.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    view.setBackgroundColor(ContextCompat.getColor(activityRef.get(), R.color.transparent));
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping is left entirely to the activity, and the banner does not dismiss
                // itself here.
                activityRef.get().stopPlayback();
            }
        });

        // Only onProgressChanged acts, and only for user moves, so the updater's own setProgress
        // calls never trigger a seek.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar counts whole seconds, so a user move is scaled back to milliseconds;
                // progress 90 seeks to 90000.
                if (fromUser) activityRef.get().seekTo(1000*progress);
            }
        });

        TextView displayTime = (TextView) findViewById(R.id.displayTime);
        is24Hour = DateFormat.is24HourFormat(activityRef.get());
        SimpleDateFormat sdf;
        if (is24Hour) sdf = new SimpleDateFormat("EEE, d MMM / HH:mm");
        else sdf = new SimpleDateFormat("EEE, d MMM / h:mm aaa");

        progressHandler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {

                // Both values are truncated to whole seconds, so the bar and the labels move in
                // one-second steps.
                int duration = activityRef.get().getDuration()/1000;
                int currentPosition = activityRef.get().getCurrentPosition()/1000;
                // The max is reset on every tick, so a duration that becomes known later is picked
                // up.
                progressBar.setMax(duration);
                progressBar.setProgress(currentPosition);

                // Splits the seconds into hours, minutes and seconds. For example, 3725 gives 1, 2
                // and 5, shown as 1:02:05, while 125 has no hours and shows 02:05.
                int cHr = currentPosition/3600;
                int cMin = (currentPosition - cHr*3600)/60;
                int cSec = currentPosition - cHr*3600 - cMin*60;
                if (cHr>0)
                    ((TextView)findViewById(R.id.time_current)).setText(String.format("%d:%02d:%02d", cHr, cMin, cSec));
                else
                    ((TextView)findViewById(R.id.time_current)).setText(String.format("%02d:%02d", cMin, cSec));

                int dHr = duration/3600;
                int dMin = (duration - dHr*3600)/60;
                int dSec = duration - dHr*3600 - dMin*60;
                if (dHr>0)
                    ((TextView)findViewById(R.id.time)).setText(String.format("%d:%02d:%02d", dHr, dMin, dSec));
                else
                    ((TextView)findViewById(R.id.time)).setText(String.format("%02d:%02d", dMin, dSec));

                // The same rule as the pause click: only playerType 7 asks the player, and
                // otherwise the play icon is shown.
                boolean play = false;
                if (AuthManager.playerType==6) {
                    play = false;
                } else if (AuthManager.playerType==7) {
                    play = activityRef.get().player.isPlaying();
                }
                // The icon names the action: pause while playing, play otherwise.
                pauseButton.setImageResource(play?R.drawable.ic_media_pause_10s:R.drawable.ic_media_play_10s);

                // Removing first keeps a single pending update, even though the show listener also
                // posts this runnable directly.
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler.postDelayed(progressUpdater,1000);
            }
        };

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // set the background transparency
                int transparency = AuthManager.prefs.getInt("chlist_trans", 60);
                int newColor, alpha;
                // Scales the percentage to the range 0 to 255 and moves it into the alpha byte; 60
                // gives 153, so alpha is 0x99000000. The multiply and divide bind tighter than the
                // shift.
                alpha = 255*transparency/100 << 24;
                // When supported, the dialog_background color keeps its RGB and takes the new
                // alpha; otherwise the background is black at that alpha.
                newColor = (AuthManager.isSupported()) ?
                        ContextCompat.getColor(host, R.color.dialog_background) & 0x00FFFFFF | alpha : 0 | alpha;
                findViewById(R.id.layoutMain).setBackgroundColor(newColor);

                ImageView poster = (ImageView)findViewById(R.id.poster);
                // The signature keys Glide's cache on getLogoVersion(), so a changed logo version loads
                // the poster again instead of reusing the cached image.
                RequestOptions options = new RequestOptions()
                        .signature(new MediaStoreSignature("",((PlayActivity) host).getLogoVersion(),0))
                        .dontTransform();
                Glide.with(host).load(baseUrl+"/iptv_duo/files/"+posterName+".png").apply(options).into(poster);
                if (story!=null)
                    ((TextView)findViewById(R.id.story)).setText(story);
                // Uses the same play-state rule as the updater, so the icon is right as soon as
                // the banner appears.
                boolean play = false;
                if (AuthManager.playerType==6) {
                    play = false;
                } else if (AuthManager.playerType==7) {
                    play = activityRef.get().player.isPlaying();
                }
                pauseButton.setImageResource(play?R.drawable.ic_media_pause_10s:R.drawable.ic_media_play_10s);
                // Initial focus goes to the pause button, so the D-pad starts on the transport
                // controls.
                pauseButton.requestFocus();
                ((TextView) findViewById(R.id.songTitleView)).setText(title);
                ((TextView) findViewById(R.id.story)).setText(story);
                // With a non-empty posterName, the title is set again and a fixed temporary poster
                // file is deleted, with any failure ignored.
                if (!"".equals(posterName)){
                    ((TextView) findViewById(R.id.songTitleView)).setText(title);
                    try {
                        new File("/data/picons/tmp_vodposter.JPG").delete();
                    } catch (Exception e) {
                    }
                }
                long targetTimer = System.currentTimeMillis() / 1000;
                // The first update runs at once rather than after one second, then the banner
                // hides the showTimed timeout after showing, replacing any hide already queued.
                progressHandler.post(progressUpdater);
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, hideTimeout);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Hiding the story panel on dismiss means each showing starts with it closed until
                // INFO is pressed.
                findViewById(R.id.layoutStory).setVisibility(View.GONE);
                progressHandler.removeCallbacks(progressUpdater);
                hideHandler.removeCallbacks(hideRunnable);
            }
        });
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // INFO toggles the story panel and consumes the key; every other key gets the default
        // dialog handling.
        if ((keyCode == KeyEvent.KEYCODE_INFO)) {
            boolean status = findViewById(R.id.layoutStory).isShown();
            findViewById(R.id.layoutStory).setVisibility(status?View.GONE:View.VISIBLE);
            return true;
        } else return super.onKeyDown(keyCode, event);
    }
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The isShowing check makes a late hide after a manual dismiss do nothing.
            if (isShowing()) dismiss();
        }
    };
}
