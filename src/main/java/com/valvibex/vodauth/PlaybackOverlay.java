/*
 * Draws the on-screen playback controls and relays their presses to a MediaPlayerControl. The
 * constructor inflates the layout and starts hidden; setAnchorView pins it to the bottom of a
 * parent, and setMediaPlayer must come before any showFor or button press, since both call the
 * player. showFor shows the controls, starts a refresh that repeats each second and schedules the
 * hide; hide cancels both. The seek bar runs in per mille of the duration, and its secondary bar
 * shows the buffered part from setBufferProgress, or the player's own buffer percentage when none
 * was given.
 */
package com.valvibex.vodauth;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvibex.iptvauth.R;

/**
 * The MediaPlayer's on-screen controls over the video: title, story, seek bar, times and
 * rewind / play-pause / forward, hidden again after the given time.
 */
public class PlaybackOverlay extends FrameLayout {
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void clear();
    }

    MediaPlayerControl player;
    View root;
    SeekBar progress;
    TextView currentTime, totalTime;
    ImageButton pauseButton;
    /**
     * Bound to the looper of the thread that builds the overlay; both runnables run there.
     */
    Handler handler = new Handler();
    // the buffered part in per mille, -1 = none reported
    long bufferPermille = -1;

    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Reposts itself each second until hide or showFor removes it.
     */
    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 1000);
        }
    };

    public PlaybackOverlay(Context context) {
        super(context);
        root = LayoutInflater.from(context).inflate(R.layout.vod_playback_overlay, this, true);
        progress = findViewById(R.id.mediacontroller_progress);
        currentTime = findViewById(R.id.time_current);
        totalTime = findViewById(R.id.time);
        pauseButton = findViewById(R.id.pause);
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // update's setProgress also calls this listener, so the check keeps it from
                // seeking. Value 250 of a 7,200,000 ms title seeks to 1,800,000; the long cast
                // keeps 7,200,000 × 1000 from overflowing an int.
                if (fromUser)
                    player.seekTo((int) ((long) player.getDuration() * value / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    if (player.canPause())
                        player.pause();
                } else
                    player.start();
                update();
            }
        });
        findViewById(R.id.rew).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ten seconds back, clamped at 0; the forward button clamps at the duration the
                // same way.
                if (player.canSeekBackward())
                    player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                update();
            }
        });
        findViewById(R.id.ffwd).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.canSeekForward())
                    player.seekTo(Math.min(player.getDuration(), player.getCurrentPosition() + 10000));
                update();
            }
        });
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setAnchorView(ViewGroup anchor) {
        anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setMedia(String mid, String title) {
        ((TextView) findViewById(R.id.songTitleView)).setText(title);
    }

    public void setStory(String story) {
        ((TextView) findViewById(R.id.story)).setText(story);
    }

    /** total 0: progress is already in per mille. */
    public void setBufferProgress(long progress, long total, int position, int duration) {
        // 30 MB of 120 MB gives 250; with total 0 the value is passed through, as
        // LocalBuffer.getProgress already reports per mille.
        bufferPermille = total > 0 ? progress * 1000 / total : progress;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void showFor(int timeoutMs) {
        setVisibility(VISIBLE);
        pauseButton.requestFocus();
        // Removing before posting keeps repeated calls from running two refresh loops and restarts
        // the hide timer.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, timeoutMs);
    }

    public void hide() {
        setVisibility(GONE);
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(hideRunnable);
    }

    void update() {
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A duration of 0 leaves the bar where it was instead of dividing by zero.
        if (duration > 0)
            progress.setProgress((int) ((long) position * 1000 / duration));
        // With -1 the player's percentage is scaled to per mille, 45 % becoming 450.
        progress.setSecondaryProgress(bufferPermille >= 0 ? (int) bufferPermille : player.getBufferPercentage() * 10);
        currentTime.setText(formatTime(position));
        totalTime.setText(formatTime(duration));
        pauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);
    }

    static String formatTime(int ms) {
        // 3,725,000 ms is 3725 s, shown as "1:02:05"; 125,000 ms as "02:05".
        int s = ms / 1000;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
    }
}
