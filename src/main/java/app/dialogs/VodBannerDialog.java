/*
 * Shows a playback banner over PlayActivity with transport buttons, a seek bar, elapsed and total
 * times, a poster, a title and a story panel. The setters store the title, poster id and story
 * before the dialog is shown. The onShow listener built in onCreate then loads the poster with
 * Glide, starts a once-per-second time updater and queues an auto-hide. The buttons and the seek
 * bar call back into the activity, reached through a weak reference, to seek, to stop, or to pause
 * and play its ExoPlayer when AuthManager.playerType is 3. Dismissal stops the updater and the
 * hide, and the INFO key toggles the story panel.
 */
package app.dialogs;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;
import com.valvibex.vodauth.PlayActivity;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class VodBannerDialog extends Dialog {
    /**
     * These three values are only stored by the setters and are read when the dialog is shown, so
     * they must be set before show or showFor.
     */
    String story;
    String posterId;
    String songTitle;


    Context context;
    private ImageButton pauseButton;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton stopButton;

    SeekBar progressBar;
    boolean is24Hour = true;
    private WeakReference<PlayActivity> playActivityRef;
    private Handler timeHandler;
    private Runnable timeUpdater;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the dialog.
     */
    final Handler hideHandler = new Handler();
    /**
     * Auto-hide delay in milliseconds: 10 seconds by default, replaced by each call to showFor.
     */
    int hideDelay = 10000;
    /**
     * Closes the banner only if it is still on screen, so a hide that fires after a manual dismiss
     * does nothing.
     */
    final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) dismiss();
        }
    };

    public interface BannerCallback {
        // Κενό interface που δέχεται ο constructor
    }

    /**
     * Keeps the activity as the Context for Glide and, through playActivityRef, for every
     * listener, which call get() on it each time they run.
     */
    public VodBannerDialog(PlayActivity playActivity, String serverUrl, BannerCallback cb) {
        super(playActivity, R.style.MyDialog);
        this.context = playActivity;
        this.playActivityRef = new WeakReference<>(playActivity);
    }

    public void setStory(String story) {
        this.story = story;
    }

    public void setVodInfo(String title, String posterId, String story) {
        this.story = "";
        this.posterId = posterId;
        this.songTitle = title;
    }

    /**
     * The delay is stored first so that the onShow listener, which runs after show, queues its
     * hide with the same value. Both places clear any pending hide before posting, so only one
     * hide is queued at a time.
     */
    public void showFor(int msec) {
        hideDelay = msec;
        super.show();
        hideHandler.removeCallbacks(hideTask);
        hideHandler.postDelayed(hideTask, msec);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_vodbanner_dark);

        progressBar = findViewById(R.id.mediacontroller_progress);

        // ---- Controls ----
        pauseButton = findViewById(R.id.pause);
        // Each focusable control swaps between the selector drawable when focused and a
        // transparent background otherwise, which marks the D-pad position on screen.
        pauseButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else v.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only playerType 3 drives the ExoPlayer here. Types 2 and others leave the button
                // without effect.
                int playerType = AuthManager.playerType;
                if (playerType == 2) {

                } else if (playerType == 3) {
                    // The position is saved to session.pausedPosition before pausing. The icon is
                    // then set to the opposite action, and the time updater resets it every second
                    // from the player state anyway.
                    if (playActivityRef.get().exoPlayer.isPlaying()) {
                        playActivityRef.get().session.pausedPosition = playActivityRef.get().getCurrentPosition();
                        playActivityRef.get().exoPlayer.pause();
                        pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                    } else {
                        playActivityRef.get().exoPlayer.play();
                        pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
                    }
                } else {

                }
            }
        });

        rewButton = findViewById(R.id.rew);
        rewButton.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
        rewButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else v.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
            }
        });
        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back 10 s and clamps at the start: a position of 4000 ms gives -6000,
                // which becomes 0.
                long seekValue = playActivityRef.get().getCurrentPosition() - 10000L;
                if (seekValue < 0) seekValue = 0L;
                playActivityRef.get().seekTo((int) seekValue);
            }
        });

        ffwdButton = findViewById(R.id.ffwd);
        ffwdButton.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
        ffwdButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else v.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
            }
        });
        ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long seekValue = playActivityRef.get().getCurrentPosition() + 10000L;
                // If the 10 s step would pass the end, it lands 5 s before the end instead: with a
                // duration of 600000 and a position of 595000, the result 605000 becomes 595000.
                if (seekValue > playActivityRef.get().getDuration()) seekValue = playActivityRef.get().getDuration() - 5000;
                playActivityRef.get().seekTo((int) seekValue);
            }
        });

        stopButton = findViewById(R.id.stop);
        stopButton.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
        stopButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else v.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping is left wholly to the activity, and the banner itself stays open.
                playActivityRef.get().stopPlayback();
            }
        });

        // ---- Progress seek ----
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The updater's own setProgress calls arrive with fromUser
                // false and are ignored, so they don't feed back into seeking.
                if (!fromUser) return;
                // The bar works in whole seconds (see the updater), so progress is scaled back to
                // milliseconds: progress 90 seeks to 90000.
                playActivityRef.get().seekTo(progress * 1000);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // ---- Time updater ----
        SimpleDateFormat mdformat;
        // Reads the system 12/24-hour setting into is24Hour and picks a date pattern to match.
        is24Hour = DateFormat.is24HourFormat(playActivityRef.get());
        if (is24Hour) mdformat = new SimpleDateFormat("EEE, d MMM / HH:mm");
        else mdformat = new SimpleDateFormat("EEE, d MMM / h:mm aaa");

        timeHandler = new Handler();
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                int time, current;

                // Duration and position are cut to whole seconds, and the seek bar's max and
                // progress use the same unit.
                time = playActivityRef.get().getDuration() / 1000;
                current = playActivityRef.get().getCurrentPosition() / 1000;

                progressBar.setMax(time);
                progressBar.setProgress(current);

                // Splits seconds into h:m:s. For example, 3725 gives hours 1, remainder 125,
                // minutes 2, seconds 5, shown as "1:02:05". Under an hour only minutes and seconds
                // are shown, so 125 shows as "02:05".
                int t = current;
                int hours = t / 3600;
                t = t - hours * 3600;
                int minutes = t / 60;
                t = t - minutes * 60;
                int seconds = t;

                String s;
                if (hours > 0) {
                    s = String.format("%d:%02d:%02d", hours, minutes, seconds);
                    ((TextView) findViewById(R.id.time_current)).setText(s);
                } else {
                    s = String.format("%02d:%02d", minutes, seconds);
                    ((TextView) findViewById(R.id.time_current)).setText(s);
                }

                // The total duration goes through the same split and formatting as the current
                // position.
                t = time;
                hours = t / 3600;
                t = t - hours * 3600;
                minutes = t / 60;
                t = t - minutes * 60;
                seconds = t;

                if (hours > 0) {
                    s = String.format("%d:%02d:%02d", hours, minutes, seconds);
                    ((TextView) findViewById(R.id.time)).setText(s);
                } else {
                    s = String.format("%02d:%02d", minutes, seconds);
                    ((TextView) findViewById(R.id.time)).setText(s);
                }

                // Only playerType 3 reports a playing state. For every other type isPlaying stays
                // false, so the play icon is shown.
                int playerType = AuthManager.playerType;
                boolean isPlaying = false;
                if (playerType == 2) {

                } else if (playerType == 3) {
                    isPlaying = playActivityRef.get().exoPlayer.isPlaying();
                } else {

                }

                pauseButton.setImageResource(isPlaying ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);

                // The updater reschedules itself every second after clearing any pending copy, so
                // at most one is queued. onShow starts it and onDismiss removes it.
                timeHandler.removeCallbacks(timeUpdater);
                timeHandler.postDelayed(timeUpdater, 1000);
            }
        };

        findViewById(R.id.helpMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner closes before the activity's controlDialog opens, so the two dialogs
                // are not on screen together.
                dismiss();
                playActivityRef.get().controlDialog.show();
            }
        });
        findViewById(R.id.helpMenu).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else v.setBackgroundColor(ContextCompat.getColor(playActivityRef.get(), R.color.transparent));
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Sets the root layout to 80% opacity so the video stays partly visible behind the
                // banner.
                findViewById(R.id.layoutRoot).setAlpha(0.8f);

                try {

                    // A posterId starting with "xxx" loads from a different path. On a load error
                    // Glide shows no_image. A null posterId throws here, and the empty catch lets
                    // the rest of onShow run.
                    if (posterId.startsWith("xxx")) {
                        Glide.with(context)
                                .load("http://vod-updates.example/MediaAPI/vod_adult/files/" + posterId + "/poster.jpg")
                                .apply(new RequestOptions().error(R.drawable.no_image))
                                .into((ImageView) findViewById(R.id.poster));

                    } else {
                        Glide.with(context)
                                .load("http://vod-updates.example/MediaAPI/files/" + posterId + "/poster.jpg")
                                .apply(new RequestOptions().error(R.drawable.no_image))
                                .into((ImageView) findViewById(R.id.poster));

                    }
                } catch (Exception e) {
                }

                // Skips a null story, so the previous text stays in place.
                if (story != null) {
                    ((TextView) findViewById(R.id.story)).setText(story);
                }

                boolean isPlaying = false;
                int playerType = AuthManager.playerType;
                if (playerType == 2) {

                } else if (playerType == 3) {
                    isPlaying = playActivityRef.get().exoPlayer.isPlaying();
                } else {

                }
                if (isPlaying) pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
                else pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                // Focus starts on the pause button, so the first D-pad press acts from there.
                pauseButton.requestFocus();

                ((TextView) findViewById(R.id.songTitleView)).setText(songTitle);
                ((TextView) findViewById(R.id.story)).setText(story);

                // For any posterId other than the empty string, including null, the temporary
                // poster file is deleted, and any error from the delete is ignored.
                if (!"".equals(posterId)) {
                    ((TextView) findViewById(R.id.songTitleView)).setText(songTitle);
                    // διαγραφή προσωρινού poster
                    try {
                        new File("/data/picons/tmp_vodposter.JPG").delete();
                    } catch (Exception e) { }
                }

                // Starts the per-second updater straight away instead of waiting a second.
                timeHandler.post(timeUpdater);
                // onShow replaces any queued hide with one after the delay passed to showFor.
                hideHandler.removeCallbacks(hideTask);
                hideHandler.postDelayed(hideTask, hideDelay);
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Collapsing the story panel here means each new show starts with it hidden,
                // whatever state the INFO key left it in.
                findViewById(R.id.layoutStory).setVisibility(View.GONE);
                timeHandler.removeCallbacks(timeUpdater);
                hideHandler.removeCallbacks(hideTask);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_INFO:
                // INFO toggles the story panel. Opening it cancels the auto-hide, so the banner
                // stays up while the story is read. Closing it queues a fixed 10-second hide
                // instead of hideDelay.
                boolean active = findViewById(R.id.layoutStory).isShown();
                if (active) {
                    findViewById(R.id.layoutStory).setVisibility(View.GONE);
                    hideHandler.removeCallbacks(hideTask);
                    hideHandler.postDelayed(hideTask, 10000);
                } else {
                    findViewById(R.id.layoutStory).setVisibility(View.VISIBLE);
                    hideHandler.removeCallbacks(hideTask);
                }
                // INFO is consumed here. Any other key goes to the default Dialog handling.
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
