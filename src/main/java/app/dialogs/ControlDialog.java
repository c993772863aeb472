/*
 * Drives the playback banner shown over a PlayActivity. Transport buttons and the seek bar act on
 * the activity's player through its getCurrentPosition, getDuration and seekTo methods, and
 * pause/play acts on exoPlayer directly. onShow fills the poster, title and story from fields set
 * beforehand, then starts two main-thread timers. progressUpdater reschedules itself, and
 * hideRunnable closes the banner. The dismiss listener cancels both timers and hides the story
 * panel, and the info key in onKeyDown pauses or restarts the hide timer.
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

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;
import com.valvibex.vodauth.PlayActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

/**
 * Playback banner for PlayActivity. It hides itself 10 s after showing, and it refreshes its
 * progress bar and time labels once a second while it is open.
 */
public class ControlDialog extends Dialog {
    Context context;
    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the dialog and hideRunnable runs there.
     */
    final Handler hideHandler = new Handler();
    /**
     * The isShowing check makes a run that arrives after the banner has already closed do nothing.
     */
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };
    /**
     * Overwritten in onCreate with the system 12/24-hour setting.
     */
    boolean is24Hour = true;
    SeekBar progressBar;
    String story;
    String title;
    private ImageButton ffwdButton;
    private ImageButton pauseButton;
    private ImageButton rewButton;
    private ImageButton stopButton;
    private WeakReference<PlayActivity> activityRef;
    /**
     * Read in onShow to choose the poster path and to decide whether the temporary poster file is
     * deleted.
     */
    String vodId;
    private Handler progressHandler;
    /**
     * Reschedules itself every second once started, and stops only when the dismiss listener
     * removes it.
     */
    private Runnable progressUpdater;

    public interface BannerCallback {
    }

    public void setStory(String story) {
        this.story = story;
    }

    /**
     * This resets story to empty and does not keep the story argument. Call setStory after this method if a
     * story should appear.
     */
    public void setVodInfo(String title, String vodId, String story) {
        this.story = "";
        this.vodId = vodId;
        this.title = title;
    }

    /**
     * The vodId and listener arguments are not stored. vodId is set only by setVodInfo, and onShow reads it to
     * build the poster path.
     */
    public ControlDialog(PlayActivity activity, String vodId, BannerCallback listener) {
        super(activity, R.style.MyDialog);
        this.context = activity;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_vodbanner_dark);
        this.progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        this.pauseButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundColor(ContextCompat.getColor(ControlDialog.this.activityRef.get(), R.color.transparent));
                }
            }
        });
        this.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click acts only when AuthManager.playerType is 3. Any other value leaves
                // playback and the icon unchanged.
                int playerType = AuthManager.playerType;
                if (playerType != 2) {
                    if (playerType == 3) {
                        // The current position is saved to session.pausedPosition before pausing,
                        // so the paused spot is kept.
                        if (ControlDialog.this.activityRef.get().exoPlayer.isPlaying()) {
                            ControlDialog.this.activityRef.get().session.pausedPosition = ControlDialog.this.activityRef.get().getCurrentPosition();
                            ControlDialog.this.activityRef.get().exoPlayer.pause();
                            // The icon shows play while paused. The branch below resumes playback
                            // and shows the pause icon.
                            ControlDialog.this.pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                            return;
                        }
                        ControlDialog.this.activityRef.get().exoPlayer.play();
                        ControlDialog.this.pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
                    }
                }
            }
        });
        this.rewButton = (ImageButton) findViewById(R.id.rew);
        this.rewButton.setBackgroundColor(ContextCompat.getColor(this.activityRef.get(), R.color.transparent));
        this.rewButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundColor(ContextCompat.getColor(ControlDialog.this.activityRef.get(), R.color.transparent));
                }
            }
        });
        this.rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions are in milliseconds. For example, at 4,000 ms the target is -6,000,
                // which is clamped to 0 so the seek never goes before the start.
                long seekTarget = ControlDialog.this.activityRef.get().getCurrentPosition() - 10000;
                if (seekTarget < 0) {
                    seekTarget = 0;
                }
                ControlDialog.this.activityRef.get().seekTo((int) seekTarget);
            }
        });
        this.ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        this.ffwdButton.setBackgroundColor(ContextCompat.getColor(this.activityRef.get(), R.color.transparent));
        this.ffwdButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundColor(ContextCompat.getColor(ControlDialog.this.activityRef.get(), R.color.transparent));
                }
            }
        });
        this.ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long seekTarget = ControlDialog.this.activityRef.get().getCurrentPosition() + 10000;
                // If the jump passes the end, it lands 5 s before the end. For example, at 95,000
                // ms with a duration of 100,000 the target 105,000 becomes 95,000. A target
                // exactly equal to the duration is kept.
                if (seekTarget > ControlDialog.this.activityRef.get().getDuration()) {
                    seekTarget = ControlDialog.this.activityRef.get().getDuration() - 5000;
                }
                ControlDialog.this.activityRef.get().seekTo((int) seekTarget);
            }
        });
        this.stopButton = (ImageButton) findViewById(R.id.stop);
        this.stopButton.setBackgroundColor(ContextCompat.getColor(this.activityRef.get(), R.color.transparent));
        this.stopButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundColor(ContextCompat.getColor(ControlDialog.this.activityRef.get(), R.color.transparent));
                }
            }
        });
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlDialog.this.activityRef.get().controlDialog.show();
            }
        });
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The bar counts whole seconds, because progressUpdater sets its max from the
                    // duration divided by 1000. Progress is therefore multiplied back to
                    // milliseconds. The fromUser check keeps the updater's own setProgress calls
                    // from causing seeks.
                    ControlDialog.this.activityRef.get().seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The assignment inside the condition stores the system clock setting in is24Hour while
        // picking a date pattern.
        if ((this.is24Hour = DateFormat.is24HourFormat(this.activityRef.get()))) {
            new SimpleDateFormat("EEE, d MMM / HH:mm");
        } else {
            new SimpleDateFormat("EEE, d MMM / h:mm aaa");
        }
        this.progressHandler = new Handler();
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Integer division truncates milliseconds to whole seconds. A duration of 5,999 ms
                // gives 5.
                int durationSec = ControlDialog.this.activityRef.get().getDuration() / 1000;
                int positionSec = ControlDialog.this.activityRef.get().getCurrentPosition() / 1000;
                ControlDialog.this.progressBar.setMax(durationSec);
                ControlDialog.this.progressBar.setProgress(positionSec);
                // This splits the position into parts. For example, 3,725 s gives 1 hour, 2
                // minutes and 5 seconds, shown as 1:02:05. Under an hour only minutes and seconds
                // appear, so 125 s shows as 02:05.
                int hours = positionSec / 3600;
                int minutes = (positionSec - (hours * 3600)) / 60;
                int seconds = (positionSec - (hours * 3600)) - (minutes * 60);
                if (hours > 0) {
                    ((TextView) ControlDialog.this.findViewById(R.id.time_current)).setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
                } else {
                    ((TextView) ControlDialog.this.findViewById(R.id.time_current)).setText(String.format("%02d:%02d", minutes, seconds));
                }
                // The duration label uses the same split and the same hour-dependent format as the
                // position label.
                int durHours = durationSec / 3600;
                int durMinutes = (durationSec - (durHours * 3600)) / 60;
                int durSeconds = (durationSec - (durHours * 3600)) - (durMinutes * 60);
                if (durHours > 0) {
                    ((TextView) ControlDialog.this.findViewById(R.id.time)).setText(String.format("%d:%02d:%02d", durHours, durMinutes, durSeconds));
                } else {
                    ((TextView) ControlDialog.this.findViewById(R.id.time)).setText(String.format("%02d:%02d", durMinutes, durSeconds));
                }
                // The play/pause icon follows exoPlayer only when playerType is 3. Otherwise it
                // always shows the play icon.
                int playerType = AuthManager.playerType;
                boolean isPlaying = false;
                if (playerType != 2 && playerType == 3) {
                    isPlaying = ControlDialog.this.activityRef.get().exoPlayer.isPlaying();
                }
                ControlDialog.this.pauseButton.setImageResource(isPlaying ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);
                // Removing before posting keeps at most one pending copy. An extra post from
                // onShow therefore cannot double the refresh rate.
                ControlDialog.this.progressHandler.removeCallbacks(ControlDialog.this.progressUpdater);
                ControlDialog.this.progressHandler.postDelayed(ControlDialog.this.progressUpdater, 1000);
            }
        };
        findViewById(R.id.helpMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner closes before confirmExit is called, and its dismiss listener stops
                // both timers.
                ControlDialog.this.dismiss();
                ControlDialog.this.activityRef.get().confirmExit();
            }
        });
        findViewById(R.id.helpMenu).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundColor(ContextCompat.getColor(ControlDialog.this.activityRef.get(), R.color.transparent));
                }
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                boolean isPlaying = false;
                // The banner is drawn slightly translucent over the video.
                ControlDialog.this.findViewById(R.id.layoutRoot).setAlpha(0.8f);
                try {
                    // A vodId starting with "xxx" selects a different poster folder. Glide shows
                    // no_image if the load fails. Any exception raised while building the request,
                    // including one from a null vodId, is swallowed, and the poster view is left
                    // unchanged.
                    if (ControlDialog.this.vodId.startsWith("xxx")) {
                        Glide.with(ControlDialog.this.context).load("http://updates.example/api/vod_adult/files/" + ControlDialog.this.vodId + "/poster.jpg").apply(new RequestOptions().error(R.drawable.no_image)).into((ImageView) ControlDialog.this.findViewById(R.id.poster));
                    } else {
                        Glide.with(ControlDialog.this.context).load("http://updates.example/api/files/" + ControlDialog.this.vodId + "/poster.jpg").apply(new RequestOptions().error(R.drawable.no_image)).into((ImageView) ControlDialog.this.findViewById(R.id.poster));
                    }
                } catch (Exception e) {
                }
                // A null story is skipped here, but the story view is set again below from the
                // same field.
                if (ControlDialog.this.story != null) {
                    ((TextView) ControlDialog.this.findViewById(R.id.story)).setText(ControlDialog.this.story);
                }
                // Only playerType 3 reads exoPlayer. Any other type shows the play icon.
                if (AuthManager.playerType == 3) {
                    isPlaying = ControlDialog.this.activityRef.get().exoPlayer.isPlaying();
                }
                ControlDialog.this.pauseButton.setImageResource(isPlaying ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);
                // The pause button takes focus, so a remote's confirm key toggles playback first.
                ControlDialog.this.pauseButton.requestFocus();
                ((TextView) ControlDialog.this.findViewById(R.id.songTitleView)).setText(ControlDialog.this.title);
                ((TextView) ControlDialog.this.findViewById(R.id.story)).setText(ControlDialog.this.story);
                // An empty vodId skips the title refresh and the file step. Otherwise the
                // temporary poster file is deleted, and any exception is ignored.
                if (!"".equals(ControlDialog.this.vodId)) {
                    ((TextView) ControlDialog.this.findViewById(R.id.songTitleView)).setText(ControlDialog.this.title);
                    try {
                        new File("/data/picons/tmp_vodposter.JPG").delete();
                    } catch (Exception e) {
                    }
                }
                // post runs the first refresh at once. Later refreshes come from the runnable
                // rescheduling itself.
                ControlDialog.this.progressHandler.post(ControlDialog.this.progressUpdater);
                // This starts the 10 s countdown that closes the banner. Any key activity other
                // than the info key does not reset it.
                ControlDialog.this.hideHandler.postDelayed(ControlDialog.this.hideRunnable, 10000);
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The story panel is reset to hidden, so the next show starts with it closed.
                ControlDialog.this.findViewById(R.id.layoutStory).setVisibility(View.GONE);
                ControlDialog.this.progressHandler.removeCallbacks(ControlDialog.this.progressUpdater);
                // Cancelling here stops a queued hide after the banner has already been closed by
                // another path.
                ControlDialog.this.hideHandler.removeCallbacks(ControlDialog.this.hideRunnable);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The info key toggles the story panel
        if (keyCode != KeyEvent.KEYCODE_INFO) {
            return super.onKeyDown(keyCode, event);
        }
        // Hiding the panel restarts the full 10 s countdown. Showing it cancels the countdown, so
        // the banner stays open while the story is read.
        if (findViewById(R.id.layoutStory).isShown()) {
            findViewById(R.id.layoutStory).setVisibility(View.GONE);
            this.hideHandler.removeCallbacks(this.hideRunnable);
            this.hideHandler.postDelayed(this.hideRunnable, 10000);
        } else {
            findViewById(R.id.layoutStory).setVisibility(View.VISIBLE);
            this.hideHandler.removeCallbacks(this.hideRunnable);
        }
        // The info key is consumed in both branches and never reaches super.
        return true;
    }
}
