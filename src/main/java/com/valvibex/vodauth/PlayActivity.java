/*
 * Plays one video-on-demand item named by intent extras. It runs either the platform MediaPlayer
 * on a SurfaceView (AuthManager.playerType 1) or ExoPlayer on a PlayerView (playerType 3), and the
 * control methods dispatch on that static value. onCreate builds both players where the API level
 * allows, then openMedia picks one by URL host and buffering preferences; MediaPlayer continues in
 * onPrepared and startPlayback, ExoPlayer in resumePlayback, startExoPlayback and its first-frame
 * listener. Both paths read a resumelist table to offer a resume seek, let the user choose among
 * several audio tracks, and start subtitle and story downloads on small single-thread executors.
 * While the activity is resumed, a HeartbeatTask keeps the portal session alive, reports views and
 * fetches ad settings, which applyAds draws as an animated image or a QR code. onPause writes the
 * position back to the database, stops the active player and finishes the activity.
 */
package com.valvibex.vodauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.valvibex.iptvauth.AppPrefs;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.zxing.BarcodeFormat;

import ads.AdConfig;
import app.dialogs.BufferAskDialog;
import app.dialogs.ResumeAskDialog;
import app.dialogs.VodBannerDialog;
import json.ParsedMap;
import app.dialogs.LiveOptionDialog;
import app.media.FileChooser;
import app.media.PlayerDataSource;
import app.dialog.LoadingDialog;
import app.media.QrEncoder;
import json.JsonParser;
import subtitle.SubtitleCue;
import subtitle.SubtitleParser;
import subtitle.SubtitleTrack;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FilenameUtils;
import org.tukaani.xz.LZMAInputStream;

/**
 * Implements the MediaPlayer listeners, the surface callback and
 * PlaybackOverlay.MediaPlayerControl itself, so the overlay's play, seek and position queries come
 * back into this class. Fields are shared between the UI thread, several AsyncTasks running on
 * private executors, and handler runnables posted to the main looper.
 */
public class PlayActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlaybackOverlay.MediaPlayerControl {

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Reports 0 for every player; buffered progress reaches the MediaPlayer overlay through
     * setBufferProgress, which getCurrentPosition calls on each query.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Created in onCreate with one thread and a queue of one, so at most one task runs and one
     * waits. A further submission would be rejected with RejectedExecutionException, which is why
     * loadSubtitles cancels and purges before each submit.
     */
    private ThreadPoolExecutor subtitleExecutor;
    SubtitleTask subtitleLoadTask;
    /**
     * Posts resetScaleRunnable, which clears the aspect label three seconds after
     * toggleAspectRatio.
     */
    Handler aspectHandler;
    /**
     * Native video size, read in startPlayback after prepare. onInfo uses it to fit and center the
     * SurfaceView, so it must be set before the first rendered frame.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    /**
     * Shown after D-pad seeks with the target time and hidden again by hideOverlayRunnable.
     */
    LinearLayout forwardLayout;
    LinearLayout rewindLayout;
    TextView forwardTimeText;
    TextView rewindTimeText;
    TextView aspectLabel;
    /**
     * Backing store of timeFormatter. formatTime empties it before each format so earlier output
     * does not accumulate, which also means formatTime must not be re-entered while a result is
     * being built.
     */
    StringBuilder timeBuilder;
    Formatter timeFormatter;
    /**
     * Same one-thread, one-slot layout as the subtitle executor; it holds the current BufferTask,
     * which loops until cancelled.
     */
    private ThreadPoolExecutor bufferExecutor;
    BufferTask bufferTask;
    /**
     * Runs StoryTask; loadStory cancels and purges before submitting into its single queue slot.
     */
    private ThreadPoolExecutor ioExecutor;

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * toggleAspectRatio labels 1 as Full and 2 as Letter Box. startPlayback resets it to 1, and
     * the value is handed unchanged to MediaPlayer.setVideoScalingMode.
     */
    int scaleMode = 1;

    /**
     * Position is in milliseconds; with any playerType other than 1 or 3 the call does nothing.
     */
    @Override
    public void seekTo(int pos) {
        if (AuthManager.playerType == 1)
            mediaPlayer.seekTo(pos);
        else if (AuthManager.playerType == 3)
            exoPlayer.seekTo(pos);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Attaches the MediaPlayer to the new surface, and if that throws the activity finishes
     * because the video has nowhere to draw. It also shows the rewind hint until onKeyUp stores
     * jump_hint_shown. Nothing is done for ExoPlayer, whose PlayerView handles its own surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (AuthManager.playerType == 1) {
            try {
                mediaPlayer.setDisplay(holder);
                if (!AuthManager.prefs.getBoolean("jump_hint_shown", false))
                    findViewById(R.id.layoutRewindHint).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                finish();
            }
        }
    }

    /**
     * Detaches the MediaPlayer from the surface that is going away; mediaPlayer may already be
     * null after onDestroy has released it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (AuthManager.playerType == 1) {
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(null);
        }
    }

    /**
     * Watchdog started by startPlayback. Once a second until cancelled, it compares the
     * MediaPlayer position with how much of the file is available, pausing playback before it
     * reaches the end of that part and restarting it once more has arrived. It acts only for
     * session source mode 3, or for mode 17 when AuthManager.debugEnabled is false. isPaused
     * records that this task made the pause, so it restarts only playback it stopped itself.
     */
    class BufferTask extends AsyncTask<String, Void, String> {
        boolean isPaused = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The argument is the low-cache property string passed by startPlayback.
            int limit = Integer.parseInt(strings[0]);
            while (!isCancelled()) {
                // getBufferSize is read as thousandths of the file, and any value short of 1000
                // loses 10 as a margin before it scales the duration. Example: 510 becomes 500,
                // and with a 3600 s video availSec is 500 * 3600 / 1000 = 1800 s.
                long total = session.getBufferSize();
                if (total != 1000)
                    total = total - 10;
                long duration = mediaPlayer.getDuration() / 1000;
                long availSec = total * duration / 1000;
                long position = mediaPlayer.getCurrentPosition() / 1000;

                // When useExoPlayer() holds and a resume seek is still pending, a position before
                // the resume point is replaced by that point plus 120 s, so waiting is measured
                // against where playback will jump. Example: resumeSeekMs 600000 and position 0
                // give position 720.
                if (useExoPlayer())
                    if (resumeSeekMs > 0)
                        if (position < resumeSeekMs / 1000)
                            position = resumeSeekMs / 1000 + 120;

                if ((session.getSourceMode() == 3) || (session.getSourceMode() == 17 && !AuthManager.debugEnabled)) {
                    // pause while playback is about to overtake the buffered part
                    if ((position + 3 < duration) && (position + 3 > availSec)) {
                        // Example: availSec 1800 and position 1798 give 1801 > 1800, so a playing
                        // player is paused. In the last three seconds of the file the first test
                        // fails and the end plays out.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            isPaused = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // View changes must run on the UI thread, while this loop runs
                                    // on the buffer executor.
                                    findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        // Once playback is running outside the pause zone, a loading dialog that
                        // is still showing is hidden on the UI thread.
                        if (mediaPlayer.isPlaying() && loadingDialog.isShowing())
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.hide();
                                }
                            });
                        // Restarting needs six seconds of margin against three for pausing, so
                        // between the two thresholds neither branch acts and the player is not
                        // toggled every tick. Example: with availSec 1800, playback restarts only
                        // below position 1794.
                        if ((position + 6 < availSec)) {
                            if (isPaused) {
                                // A pending resume seek is applied before restarting and then
                                // cleared to -1, so it happens once.
                                if (resumeSeekMs > 0) {
                                    mediaPlayer.seekTo(resumeSeekMs);
                                    resumeSeekMs = -1;
                                }
                                isPaused = false;
                                mediaPlayer.start();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                }
                try {
                    // cancel(true) interrupts this sleep; the exception is swallowed, and the
                    // while test then sees isCancelled and ends the loop.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Makes a blocking HTTPS call with 15 s connect and read timeouts. The request carries Basic
     * authorization built from the session library key, AuthManager's user agent, socket factory
     * and hostname verifier, and the device locale as Accept-Language. A token makes it a GET with
     * an access-token header; a body makes it a JSON POST, which wins if both are given. The reply
     * is read whole, inflated when the URL ends in .gz or .lzma, and returned as text, or with
     * hashResult as AuthManager.getAuthKeyName(0, bytes). Any non-200 status or exception yields
     * "", including an http URL whose connection is not an HttpsURLConnection.
     */
    private String httpRequest(String url, byte[] data, boolean hashResult, String accessToken) {
        long timestamp = System.currentTimeMillis() / 1000;

        String result = "";

        try {
            URL urlObj = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) urlObj.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            // NO_WRAP keeps the Base64 token on one line, since a line break inside a header value
            // would break the request.
            String encoded = Base64.encodeToString(session.getLibKey().getBytes("UTF-8"), Base64.NO_WRAP);
            Locale current = Locale.getDefault();
            String lang;
            // toLanguageTag needs API 21, and older devices send only the bare language. Example:
            // a Brazilian Portuguese locale sends "pt-BR" on newer devices and "pt" on older ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                lang = current.toLanguageTag();
            else
                lang = current.getLanguage();

            urlConnection.setSSLSocketFactory(AuthManager.getSslContext().getSocketFactory());
            urlConnection.setHostnameVerifier(AuthManager.getHostnameVerifier());
            urlConnection.setRequestProperty("Authorization", "Basic " + encoded);
            urlConnection.setRequestProperty("User-Agent", AuthManager.getUserAgent());
            urlConnection.setRequestProperty("Accept-Language", lang);
            if (accessToken != null) {
                urlConnection.setRequestProperty("access-token", accessToken);
                urlConnection.setRequestMethod("GET");
            }

            // The body must be written before getResponseCode, because reading the response sends
            // the request and the output stream can no longer be written. Content-Length comes
            // from data.length.
            if (data != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Host", "portal.example");
                urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(data);
            }

            // Any status other than 200 leaves result as "" without reading the body.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long lastModified = urlConnection.getLastModified() / 1000;
                int size = urlConnection.getContentLength();

                // One 500 KB buffer is reused by whichever decoding branch runs.
                byte buffer[] = new byte[512000];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                // The decoder is chosen from the URL suffix alone, not from response headers. The
                // compressed loops stop on a read of 0 or less, the plain loop only on -1.
                if (url.endsWith(".gz")) {
                    GZIPInputStream is = new GZIPInputStream(urlConnection.getInputStream());
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                    is.close();
                } else if (url.endsWith(".lzma")) {
                    LZMAInputStream is = new LZMAInputStream(urlConnection.getInputStream());
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                    is.close();
                } else {
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    int len;
                    while (true) {
                        len = is.read(buffer);
                        if (len == -1)
                            break;
                        outputStream.write(buffer, 0, len);
                    }
                    is.close();
                }

                // With hashResult the raw bytes go to AuthManager.getAuthKeyName instead of being
                // decoded; outputStream.toString uses the platform default charset.
                if (hashResult) {
                    result = AuthManager.getAuthKeyName(0, outputStream.toByteArray());
                } else {
                    result = outputStream.toString();
                }

                outputStream.close();
            }
            urlConnection.disconnect();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Can be called from background threads such as HeartbeatTask, because the work is posted to
     * the UI thread. A showing resume dialog is first closed with dismissOnce, and the code is
     * turned into text by session.decodeError before the error panel is shown.
     */
    private void showError(final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resumeDialog != null)
                    if (resumeDialog.isShowing())
                        resumeDialog.dismissOnce();
                String msg = session.decodeError(errMsg);
                ((TextView) findViewById(R.id.errMsg)).setText(msg);
                findViewById(R.id.layoutErrMsg).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stops the 100 ms subtitle poll and clears the text. Both subtitle loaders call it before
     * parsing a new track, so cues of the old one are not shown in the meantime.
     */
    private void hideSubtitle() {
        subtitleHandler.removeCallbacks(subtitleRunnable);
        subtitleView.setText("");
    }

    /**
     * Turns milliseconds into H:MM:SS at an hour or more, and MM:SS otherwise. Example: 3725000 ms
     * is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, "1:02:05"; 65000 ms gives "01:05".
     */
    private String formatTime(int time) {
        final int totalSeconds = time / 1000;
        final int seconds = totalSeconds % 60;
        final int minutes = (totalSeconds / 60) % 60;
        final int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Creates a TLS SSLContext initialized with the platform default key and trust managers (the
     * two nulls) and a fresh SecureRandom; either checked failure is only printed.
     */
    private static void initDefaultSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    String playUrl;
    /**
     * Last media id handled by HeartbeatTask's /api/hit step, so each mid is reported at most once
     * per activity.
     */
    String lastMid = "";


    /**
     * True only for https URLs on one family of cloud-storage hosts. openMedia uses it to turn on
     * buffering and, on API 24 and later, to choose ExoPlayer; playUrl must be non-null.
     */
    boolean isCloclo() {
        return ((playUrl.startsWith("https://cloclo") && playUrl.contains(".cldmail.ru/")) || (playUrl.startsWith("https://cloclo") && playUrl.contains(".cloud.mail.ru/")));
    }

    /**
     * Matches two more storage host names. openMedia routes these URLs like isCloclo ones when
     * choosing the player, but not when deciding whether to buffer.
     */
    boolean isSyncUserContentUrl() {
        return (playUrl.contains(".syncusercontentpro.com/") || playUrl.contains(".syncusercontent1.com/"));
    }

    /**
     * Set when resumelist holds a row for this mid; HeartbeatTask then skips /api/hit, so resumed
     * viewing is not reported as a new hit.
     */
    boolean hasResume = false;

    /**
     * Continues a prepared MediaPlayer, reached from onPrepared directly or after the resume
     * dialog. It records the video size, shows the spinner, updates the overlay, starts the story
     * download and counts audio tracks. With two or more tracks it asks which to play in a
     * non-cancelable dialog and starts on Ok; with fewer it starts at once. Both ways apply a
     * pending resume seek, start playback and subtitles, hide the loading dialog, reset the aspect
     * ratio and restart BufferTask. If reading track info throws, the catch block runs the same
     * start sequence.
     */
    void startPlayback(MediaPlayer mp) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
        if (mediaController != null)
            mediaController.setMedia(mid, title);
        loadStory();

        // Cleared so the scan below records the first audio track found; selectedAudio -1 means no
        // dialog choice yet.
        audioIndex = -1;
        selectedAudio = -1;
        try {
            TrackInfo[] tracks = mp.getTrackInfo();
            int nrAudio = 0;
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    // audioIndex is an index into the full track list, which mixes video, audio
                    // and text tracks. Example: tracks [video, audio, audio] give audioIndex 1 and
                    // nrAudio 2.
                    if (audioIndex < 0) audioIndex = i;
                    nrAudio++;
                }
            }
            if (nrAudio > 1) {
                String[] audioTracks = new String[nrAudio];
                int nAudio = 0;
                for (int i = 0; i < tracks.length; i++)
                    if (tracks[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        // Tracks with a null, empty or "und" language get fallback labels by their
                        // place among audio tracks: the lang_por string for the first, "Original"
                        // for the second and "Audio n" after that. Example: a third unlabelled
                        // track reads "Audio 3".
                        if (tracks[i].getLanguage() != null) {
                            if (tracks[i].getLanguage().equals("") || tracks[i].getLanguage().equals("und")) {
                                if (nAudio == 0)
                                    audioTracks[nAudio] = getString(R.string.lang_por);
                                else if (nAudio == 1)
                                    audioTracks[nAudio] = "Original";
                                else
                                    audioTracks[nAudio] = "Audio " + (nAudio + 1);
                            } else
                                audioTracks[nAudio] = tracks[i].getLanguage();
                        } else {
                            if (nAudio == 0)
                                audioTracks[nAudio] = getString(R.string.lang_por);
                            else if (nAudio == 1)
                                audioTracks[nAudio] = "Original";
                            else
                                audioTracks[nAudio] = "Audio " + (nAudio + 1);
                        }
                        nAudio++;
                    }

                AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this, R.style.MyAlertDialog).setCancelable(false);
                TextView titleView = new TextView(getApplicationContext());
                titleView.setPadding(30, 30, 20, 30);
                titleView.setTextSize(20);
                titleView.setText(getString(R.string.alt_audio_select));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));
                builder.setCustomTitle(titleView)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                            }
                        });

                // Matches the row preselected in the list, so pressing Ok without moving picks the
                // first audio track.
                selectedAudio = 0;

                builder
                        .setSingleChoiceItems(audioTracks, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedAudio = which;
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Maps the chosen row back to the full track list by counting
                                // audio tracks. Example: with [video, audio, audio] and row 1, the
                                // loop stops at index 2.
                                if (selectedAudio >= 0) {
                                    TrackInfo[] tracks = mediaPlayer.getTrackInfo();
                                    int indexAudio = 0;
                                    for (int i = 0; i < tracks.length; i++)
                                        if (tracks[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                            if (indexAudio == selectedAudio) {
                                                audioIndex = i;
                                                break;
                                            }
                                            indexAudio++;
                                        }
                                }
                                // A failing selectTrack is ignored, and playback goes on with the
                                // player's default audio.
                                try {
                                    mediaPlayer.selectTrack(audioIndex);
                                } catch (Exception e) {

                                }

                                // The resume seek is applied here when useExoPlayer() is false, or
                                // in source mode 17 with debug on. Otherwise resumeSeekMs stays
                                // set, and BufferTask, in the source modes it watches, seeks to it
                                // when it restarts a player it paused.
                                if (!useExoPlayer() || (session.getSourceMode() == 17 && AuthManager.debugEnabled))
                                    if (resumeSeekMs > 0) {
                                        mediaPlayer.seekTo(resumeSeekMs);
                                        resumeSeekMs = -1;
                                    }
                                mediaPlayer.start();
                                loadSubtitles();
                                if (!useExoPlayer())
                                    if (loadingDialog != null)
                                        loadingDialog.hide();

                                // Scale mode 1 goes with aspect command 2, the same pair
                                // toggleAspectRatio uses for its Full state.
                                scaleMode = 1;
                                setDisplayAspectRatio(2);
                                // The low-cache property, "2000" when unset, is passed as text to
                                // a fresh BufferTask, and an empty value skips the watchdog. The
                                // old task is cancelled and the executor purged first, so its
                                // single queue slot is free.
                                String lowCache = PropertyStore.getPropertyOrDefault("persist.sys.player.cache.low", "" + 2000);
                                if (!"".equals(lowCache)) {
                                    Integer.parseInt(lowCache);
                                    if (bufferTask != null) {
                                        bufferTask.cancel(true);
                                        bufferExecutor.purge();
                                    }
                                    bufferTask = new BufferTask();
                                    bufferTask.executeOnExecutor(bufferExecutor, "" + lowCache);
                                }
                            }
                        });

                // The buttons are styled only after show(), because AlertDialog creates them then
                // and getButton returns null before that.
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getWindow().setDimAmount(0.0f);
                alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                // Swaps the background on focus so the highlighted button is visible when the
                // dialog is driven by a D-pad.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            v.setBackgroundResource(R.drawable.white_rectangle_selector);
                        } else {
                            v.setBackgroundResource(R.drawable.button_border);
                        }
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            v.setBackgroundResource(R.drawable.white_rectangle_selector);
                        } else {
                            v.setBackgroundResource(R.drawable.button_border);
                        }
                    }
                });
            } else {
                // With zero or one audio track, the same start sequence as the dialog's Ok runs
                // without asking.
                if (!useExoPlayer() || (session.getSourceMode() == 17 && AuthManager.debugEnabled))
                    if (resumeSeekMs > 0) {
                        mp.seekTo(resumeSeekMs);
                        resumeSeekMs = -1;
                    }
                mp.start();
                loadSubtitles();
                if (!useExoPlayer())
                    if (loadingDialog != null)
                        loadingDialog.hide();

                scaleMode = 1;
                setDisplayAspectRatio(2);
                String lowCache = PropertyStore.getPropertyOrDefault("persist.sys.player.cache.low", "" + 2000);
                if (!"".equals(lowCache)) {
                    Integer.parseInt(lowCache);
                    if (bufferTask != null) {
                        bufferTask.cancel(true);
                        bufferExecutor.purge();
                    }
                    bufferTask = new BufferTask();
                    bufferTask.executeOnExecutor(bufferExecutor, "" + lowCache);
                }
            }
        } catch (Exception e) {
            // Fallback when track info could not be read: playback still starts with the same
            // sequence.
            if (!useExoPlayer() || (session.getSourceMode() == 17 && AuthManager.debugEnabled))
                if (resumeSeekMs > 0) {
                    mp.seekTo(resumeSeekMs);
                    resumeSeekMs = -1;
                }
            mp.start();
            loadSubtitles();
            if (!useExoPlayer())
                if (loadingDialog != null)
                    loadingDialog.hide();

            scaleMode = 1;
            setDisplayAspectRatio(2);
            String lowCache = PropertyStore.getPropertyOrDefault("persist.sys.player.cache.low", "" + 2000);
            if (!"".equals(lowCache)) {
                Integer.parseInt(lowCache);
                if (bufferTask != null) {
                    bufferTask.cancel(true);
                    bufferExecutor.purge();
                }
                bufferTask = new BufferTask();
                bufferTask.executeOnExecutor(bufferExecutor, "" + lowCache);
            }
        }
    }

    /**
     * Mirrors ExoPlayer's onIsPlayingChanged; reset to false whenever ExoPlayer is set up or a new
     * stream starts.
     */
    Boolean isPlayingFlag = Boolean.FALSE;

    /**
     * In the background, downloads the SRT file for this mid in the subtitle_lang preference's
     * language and parses it into the shared subtitleTrack. Back on the UI thread, if a track
     * exists, it clears the view, shows a toast and starts subtitleRunnable. Network or parse
     * errors are swallowed and leave subtitleTrack as it was.
     */
    public class SubtitleTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            // An empty preference means no URL and no download; any track shown then comes from an
            // earlier load.
            String subtitleLang = AuthManager.prefs.getString("subtitle_lang", "");
            if (!"".equals(subtitleLang))
                subtitleFileUrl = "http://updates.example/api/files/" + mid + "/" + subtitleLang + ".srt";
            else
                subtitleFileUrl = null;

            if (subtitleFileUrl != null) {
                try {
                    InputStream inputStream;
                    URL url = new URL(subtitleFileUrl);
                    inputStream = url.openStream();
                    SubtitleParser parser = new SubtitleParser();
                    subtitleTrack = parser.parse("sample.srt", inputStream);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, where subtitleView and the handler may be
            // touched.
            if (subtitleTrack != null) {
                subtitleView.setText("");
                Toast.makeText(getApplicationContext(), getString(R.string.subtitle_msg), Toast.LENGTH_SHORT).show();
                subtitleHandler.post(subtitleRunnable);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * A null cue hides the view with INVISIBLE, keeping its layout slot. Cue text is parsed as
     * HTML, so styling tags in the SRT show as formatting. The bottom margin lifts the text above
     * whichever controller is showing by 20 px plus its height; a 180 px overlay gives 200.
     */
    public void showSubtitle(SubtitleCue cue) {
        if (cue == null) {
            subtitleView.setVisibility(View.INVISIBLE);
            return;
        }

        subtitleView.setText(Html.fromHtml(cue.text));
        subtitleView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                subtitleView.getLayoutParams();
        int marginBottom = 0;
        if (mediaController.isShowing())
            marginBottom = 20 + mediaController.getHeight();
        else if (exoController != null && exoController.isShowing())
            marginBottom = 20 + exoController.findViewById(R.id.layoutRoot).getHeight();
        layoutParams.bottomMargin = marginBottom;
        subtitleView.setLayoutParams(layoutParams);
    }

    /**
     * Cancels any running or queued SubtitleTask and clears and restyles the view. It then
     * downloads only when a language is set and the intent's subtitle extra contains "<lang>.srt";
     * otherwise a toast names the missing language. Example: lang "en" with an extra containing
     * "en.srt" starts a download; without it the toast shows. With no language set, nothing is
     * loaded.
     */
    public void loadSubtitles() {
        if (subtitleLoadTask != null) subtitleLoadTask.cancel(true);
        subtitleExecutor.purge();

        hideSubtitle();
        applySubtitleStyle();

        String lang = AuthManager.prefs.getString("subtitle_lang", "");

        if (!lang.equals(""))
            if (subtitleLang == null || !subtitleLang.contains(lang + ".srt"))
                Toast.makeText(getApplicationContext(), getString(R.string.subtitle_no_msg) + "(" + lang + ")", Toast.LENGTH_LONG).show();
            else {
                subtitleLoadTask = new SubtitleTask();
                subtitleLoadTask.executeOnExecutor(subtitleExecutor);
            }
    }

    /**
     * Parses a local file synchronously on the calling thread and starts the poll. A missing file
     * leaves nothing shown, and read or parse errors are swallowed.
     */
    public void loadLocalSubtitle(String path) {
        if (subtitleLoadTask != null) subtitleLoadTask.cancel(true);
        subtitleExecutor.purge();

        hideSubtitle();
        applySubtitleStyle();

        try {
            File f = new File(path);
            if (f.exists()) {
                FileInputStream in = new FileInputStream(f);
                SubtitleParser parser = new SubtitleParser();
                subtitleTrack = parser.parse("sample.srt", in);
                subtitleHandler.post(subtitleRunnable);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sizes map as bigger 55, big 45, small 25 and anything else 35, in dp. The colors yellow and
     * white are applied; any other value keeps the current color.
     */
    public void applySubtitleStyle() {
        String size = AuthManager.prefs.getString("subtitle_size", "normal");
        String color = AuthManager.prefs.getString("subtitle_color", "yellow");
        float textSize = size.equals("bigger") ? 55 : size.equals("big") ? 45 : size.equals("small") ? 25 : 35;
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        if (color.equals("yellow"))
            subtitleView.setTextColor(Color.YELLOW);
        else if (color.equals("white"))
            subtitleView.setTextColor(Color.WHITE);
    }

    /**
     * Helpers, executors, intent extras and views are set up before setupPlayer, and both players
     * exist before openMedia uses mediaPlayer or exoPlayer. The result defaults to
     * RESULT_CANCELED, and a missing or failed URL finishes with -2. On mobile data with the
     * wifi_only preference set, the user is asked before openMedia runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_activity_play);
        // Keeps the display on, and turns it on if needed, for the whole playback window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here, acquired in onResume and released in onPause, so it is held while the
        // activity is in front.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.valvibex.iptvauth:vodwakelock");

        session = MyApplicationMain.getVodAuth();
        initDefaultSslContext();
        MyApplicationMain.getInstance().onBootHook();
        localBuffer = new LocalBuffer(this);
        cacheManager = new CacheHelper(this);
        controlDialog = new LiveOptionDialog(this);

        // Each executor has one thread and one queue slot, so at most one task runs and one waits
        // per kind of work.
        subtitleExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        });

        ioExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        });

        // Runs the HeartbeatTask, whose loop holds the single thread until cancelled; its thread
        // priority is one below that of the other executors.
        loginExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
        // Set to false while playing, and back to true at the end of onPause.
        PropertyStore.setProperty("service.media.hiplayer.graphic", "false");
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("Loading...");

        Intent intent = getIntent();
        // The launching intent must carry extras; if getExtras() returned null, this would throw
        // before anything plays.
        playUrl = intent.getExtras().getString("com.valvibex.vod.PlayActivity.PlayUrl");
        title = intent.getExtras().getString("com.valvibex.vod.PlayActivity.PlayTitle");
        mid = intent.getExtras().getString("com.valvibex.vod.PlayActivity.Mid");
        subtitleLang = intent.getExtras().getString("com.valvibex.vod.PlayActivity.Subtitle");
        urlType = intent.getExtras().getInt("com.valvibex.vod.PlayActivity.UrlType");
        // Default result; onError changes it to RESULT_OK and a failed URL to -2.
        setResult(Activity.RESULT_CANCELED);


        subtitleView = findViewById(R.id.txtSubtitles);
        forwardLayout = findViewById(R.id.layoutFoward);
        rewindLayout = findViewById(R.id.layoutRewind);
        forwardTimeText = findViewById(R.id.tvFFTime);
        rewindTimeText = findViewById(R.id.tvRWTime);
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        aspectLabel = findViewById(R.id.main_rec_text);
        aspectHandler = new Handler();

        bufferExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        });

        // The MediaPlayer is built first, and ExoPlayer only on API 24 and later; on older devices
        // exoPlayer stays null and openMedia's API checks keep to MediaPlayer. setupPlayer(3)
        // leaves playerType at 3 until openMedia calls setPlayerType.
        if (playUrl != null && !playUrl.equals("http://failed.")) {
            setupPlayer(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) setupPlayer(3);


            // In this dialog the negative button gets focus, so a quick confirm on the remote
            // declines mobile data and finishes with RESULT_CANCELED.
            if (!MyApplicationMain.isWifiOrEthernet() && AuthManager.prefs.getBoolean("wifi_only", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
                builder.setMessage(getString(R.string.wifi_only_confirm))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openMedia();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getWindow().setDimAmount(0.0f);
                alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
                ((TextView) alertDialog.findViewById(android.R.id.message)).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.textcolor_focus));
                            v.setBackgroundResource(R.drawable.white_rectangle_selector);
                        } else {
                            ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.white));
                            v.setBackgroundResource(R.drawable.button_border);
                        }
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.textcolor_focus));
                            v.setBackgroundResource(R.drawable.white_rectangle_selector);
                        } else {
                            ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.white));
                            v.setBackgroundResource(R.drawable.button_border);
                        }
                    }
                });
                alertDialog.getButton(Dialog.BUTTON_NEGATIVE).requestFocus();
            } else {
                openMedia();
            }
        } else {
            // -2 tells the caller the URL was missing or marked as failed.
            setResult(-2);
            finish();
        }

    }

    /**
     * Session object from MyApplicationMain; onDestroy sets it to null.
     */
    public AuthManager session;
    /**
     * Downloads the stream to storage for source mode 17; stopped in onPause.
     */
    public LocalBuffer localBuffer;
    public CacheHelper cacheManager;
    public LiveOptionDialog controlDialog;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    /**
     * Set only by playFile; onPause closes and clears it.
     */
    public PlayerDataSource dataSource;

    MediaPlayer mediaPlayer;
    PlaybackOverlay mediaController;


    String title = "";
    String mid = "";
    /**
     * Set to "/sdcard/" when the user agrees to local buffering.
     */
    String downloadPath;

    TextView subtitleView;
    /**
     * Subtitle extra from the intent. loadSubtitles only searches it for "<lang>.srt", and
     * startExoPlayback passes it to the controller.
     */
    String subtitleLang;
    int audioTrackIndex;
    /**
     * Last position in milliseconds computed by getCurrentPosition; ExoPlayer arrow-key seeks copy
     * it to session.pausedPosition.
     */
    int playbackPosition = 0;
    String subtitleFileUrl = null;
    /**
     * Written by SubtitleTask and loadLocalSubtitle and read every 100 ms by subtitleRunnable,
     * which is posted only after a track was parsed.
     */
    SubtitleTrack subtitleTrack;

    private Handler subtitleHandler = new Handler();
    /**
     * Every 100 ms while playing, walks the cues in the map's iteration order. It shows the first
     * cue whose range contains the current position and hides the text for each cue that ended
     * before it. Example: at 5000 ms with cues 1000–3000 and 4000–6000, the first hides the view
     * and the second shows its text. While paused, the text is left as it is.
     */
    private Runnable subtitleRunnable = new Runnable() {
        @Override
        public void run() {


            if (AuthManager.playerType == 1) {
                if (mediaPlayer != null)
                    if (mediaPlayer.isPlaying()) {
                        int time = mediaPlayer.getCurrentPosition();
                        for (SubtitleCue subtitleCue : subtitleTrack.cues.values())
                            if (time >= subtitleCue.startTime.toMillis() && time <= subtitleCue.endTime.toMillis()) {
                                showSubtitle(subtitleCue);
                                break;
                            } else if (time > subtitleCue.endTime.toMillis()) {
                                showSubtitle(null);

                            }
                    }
            } else if (AuthManager.playerType == 3) {
                if (exoPlayer != null)
                    if (isPlaying()) {
                        long time = getCurrentPosition();
                        for (SubtitleCue subtitleCue : subtitleTrack.cues.values())
                            if (time >= subtitleCue.startTime.toMillis() && time <= subtitleCue.endTime.toMillis()) {
                                showSubtitle(subtitleCue);
                                break;
                            } else if (time > subtitleCue.endTime.toMillis()) {
                                showSubtitle(null);

                            }
                    }
            }
            // Reposts itself unconditionally, so only hideSubtitle or onPause removing the
            // callback stops the poll.
            subtitleHandler.postDelayed(subtitleRunnable, 100);
        }
    };

    /**
     * Shared by the seek-label timer and the first-frame timers.
     */
    Handler hintHandler = new Handler();
    /**
     * Hides both seek labels. Key handlers remove any pending copy before reposting, so the labels
     * stay five seconds after the last press.
     */
    Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            forwardLayout.setVisibility(View.GONE);
            rewindLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Values in seconds, -1 until progressRunnable samples them. setPlayerType and setupPlayer
     * reset both, and onPause saves them to resumelist and history; durationSec is read once per
     * player.
     */
    long curPosSec = -1, durationSec = -1;
    private Handler progressHandler = new Handler();
    /**
     * Samples the position every five seconds and the duration once. If a call throws, for example
     * after the player is released, the repost inside the try is skipped and sampling stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (AuthManager.playerType == 1) {

                    curPosSec = mediaPlayer.getCurrentPosition() / 1000;
                    if (durationSec < 0) {
                        durationSec = mediaPlayer.getDuration() / 1000;
                    }

                } else {
                    curPosSec = getCurrentPosition() / 1000;
                    if (durationSec < 0) {
                        durationSec = getDuration() / 1000;
                    }
                }
                progressHandler.postDelayed(this, 5000);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Clears the aspect label set by toggleAspectRatio.
     */
    final Runnable resetScaleRunnable = new Runnable() {
        @Override
        public void run() {
            aspectLabel.setText("");
        }
    };

    /**
     * Flips scaleMode between 1 and 2, shows its label, runs the aspect command with 2 for Full
     * and 1 for Letter Box, and passes scaleMode to the MediaPlayer. Any pending label clearing is
     * replaced, so the text stays three seconds after the last toggle.
     */
    public void toggleAspectRatio() {
        if (scaleMode == 1)
            scaleMode = 2;
        else if (scaleMode == 2)
            scaleMode = 1;

        if (scaleMode == 1) {
            aspectLabel.setText("Full");
            setDisplayAspectRatio(2);
        } else if (scaleMode == 2) {
            aspectLabel.setText("Letter Box");
            setDisplayAspectRatio(1);
        }
        mediaPlayer.setVideoScalingMode(scaleMode);

        aspectHandler.removeCallbacks(resetScaleRunnable);
        aspectHandler.postDelayed(resetScaleRunnable, 3000);
    }

    /**
     * The first key released while the rewind hint is visible hides it and stores jump_hint_shown,
     * so later plays skip the hint.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (findViewById(R.id.layoutRewindHint).isShown()) {
            findViewById(R.id.layoutRewindHint).setVisibility(View.GONE);
            AuthManager.prefsEditor.putBoolean("jump_hint_shown", true);
            AuthManager.prefsEditor.commit();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * While the rewind hint is visible, every key goes straight to the default handler, so the
     * press that dismisses it does nothing else. Otherwise keys map to exit, play/pause,
     * controller, options dialog and seeks. Seek keys are handled only while the active controller
     * is hidden; when it shows, they fall through to the default handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (findViewById(R.id.layoutRewindHint).isShown()) {
            return super.onKeyDown(keyCode, event);
        }
        // There is no return here, so BACK also reaches super.onKeyDown; onBackPressed is
        // overridden to do nothing, which leaves leaving to the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (AuthManager.playerType == 1) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();
                else
                    mediaPlayer.start();
            } else if (AuthManager.playerType == 3) {
                if (exoPlayer.isPlaying()) {
                    // The position is stored before pausing, because getCurrentPosition reports
                    // session.pausedPosition while ExoPlayer is not playing.
                    session.pausedPosition = (int) getExoPosition();
                    exoPlayer.pause();
                } else
                    exoPlayer.play();
            }
            return true;
        }
        // The MediaPlayer overlay is shown for five seconds; the ExoPlayer controller uses its own
        // show.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (AuthManager.playerType == 1)
                mediaController.showFor(5000);
            else if (AuthManager.playerType == 3)
                exoController.show();

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            confirmExit();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            controlDialog.show();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if ((AuthManager.playerType == 1) && (!mediaController.isShowing())) {
                if (mediaPlayer.isPlaying()) {
                    // DPAD_LEFT jumps back 10 s and MEDIA_REWIND 3 min, clamped at zero. Example:
                    // at 95 s, a rewind gives -85000 ms and seeks to 0. Left shows the rewind
                    // label; rewind opens the overlay instead.
                    int newPos = mediaPlayer.getCurrentPosition() - (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 10 * 1000 : 3 * 60 * 1000);
                    if (newPos < 0) newPos = 0;
                    mediaPlayer.seekTo(newPos);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        rewindTimeText.setText(formatTime(newPos));
                        forwardLayout.setVisibility(View.GONE);
                        rewindLayout.setVisibility(View.VISIBLE);
                        hintHandler.removeCallbacks(hideOverlayRunnable);
                        hintHandler.postDelayed(hideOverlayRunnable, 5000);
                    } else {
                        mediaController.showFor(5000);
                    }
                }
                return true;
            } else if ((AuthManager.playerType == 3) && (!exoController.isShowing())) {
                if (isPlaying()) {
                    long newPos = getExoPosition() - (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 10 * 1000 : 3 * 60 * 1000);
                    // Stores the position last computed by getCurrentPosition, not the seek
                    // target.
                    session.pausedPosition = playbackPosition;
                    if (newPos < 0) newPos = 0;
                    exoPlayer.seekTo(newPos);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        rewindTimeText.setText(formatTime((int) newPos));
                        forwardLayout.setVisibility(View.GONE);
                        rewindLayout.setVisibility(View.VISIBLE);
                        hintHandler.removeCallbacks(hideOverlayRunnable);
                        hintHandler.postDelayed(hideOverlayRunnable, 5000);
                    } else {
                        exoController.showFor(5000);
                    }
                }
                return true;
            }

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if ((AuthManager.playerType == 1) && (!mediaController.isShowing())) {
                if (mediaPlayer.isPlaying()) {
                    int newPos;
                    // On the useExoPlayer() path, seeks are limited to what is buffered, except in
                    // source mode 17 with debug on. Under 30 thousandths nothing seeks and the
                    // label shows the current position. Example: buffer size 520 becomes 500, and
                    // with a 3600000 ms video availMs is 1800000. A right press at 1790000 targets
                    // 1800000, which is cut to 1797000; that is still above the current position,
                    // so it seeks to 1797000.
                    if (useExoPlayer()) {
                        if (!AuthManager.debugEnabled || session.getSourceMode() != 17) {
                            long total = session.getBufferSize();
                            if (total >= 30) {
                                if (total != 1000)
                                    total = total - 20;
                                long duration = mediaPlayer.getDuration();
                                long availMs = total * duration / 1000;
                                newPos = mediaPlayer.getCurrentPosition();
                                // A zero duration or position skips the seek entirely.
                                if (duration != 0 && newPos != 0) {
                                    if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                                        newPos = newPos + 3 * 60 * 1000;
                                    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                                        newPos = newPos + 10 * 1000;
                                    // never seek beyond the part already buffered, nor back
                                    newPos = (int) Math.max(mediaPlayer.getCurrentPosition(), Math.min(newPos, availMs - 3000));
                                    mediaPlayer.seekTo(newPos);
                                }
                            } else
                                newPos = mediaPlayer.getCurrentPosition();
                        } else {
                            // In source mode 17 with debug on, both keys jump 10 s, and a target
                            // past the end moves to 5 s before it. Example: duration 600000 at
                            // 592000 gives 602000, replaced by 595000.
                            int position = mediaPlayer.getCurrentPosition();
                            int duration = mediaPlayer.getDuration();
                            newPos = position + 10 * 1000;
                            if (duration < newPos)
                                newPos = duration - 1000 * 5;
                            if (newPos != 0 && duration != 0)
                                mediaPlayer.seekTo(newPos);
                        }
                    } else {
                        // Plain MediaPlayer jumps 10 s or 3 min ahead, moved to 5 s before the end
                        // when the target is past it.
                        newPos = mediaPlayer.getCurrentPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 10 * 1000 : 3 * 60 * 1000);
                        if (mediaPlayer.getDuration() < newPos)
                            newPos = mediaPlayer.getDuration() - 1000 * 5;
                        mediaPlayer.seekTo(newPos);
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        forwardTimeText.setText(formatTime(newPos));
                        forwardLayout.setVisibility(View.VISIBLE);
                        rewindLayout.setVisibility(View.GONE);
                        hintHandler.removeCallbacks(hideOverlayRunnable);
                        hintHandler.postDelayed(hideOverlayRunnable, 5000);
                    } else {
                        mediaController.showFor(5000);
                    }
                }
                return true;
            } else if ((AuthManager.playerType == 3) && (!exoController.isShowing())) {
                if (isPlaying()) {
                    // Same forward rule for ExoPlayer; both keys set session.pausedPosition from
                    // the last computed position.
                    long newPos = getExoPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 10 * 1000 : 3 * 60 * 1000);
                    session.pausedPosition = playbackPosition;
                    if (exoPlayer.getDuration() < newPos)
                        newPos = exoPlayer.getDuration() - 1000 * 5;
                    exoPlayer.seekTo(newPos);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        forwardTimeText.setText(formatTime((int) newPos));
                        forwardLayout.setVisibility(View.VISIBLE);
                        rewindLayout.setVisibility(View.GONE);
                        hintHandler.removeCallbacks(hideOverlayRunnable);
                        hintHandler.postDelayed(hideOverlayRunnable, 5000);
                    } else {
                        exoController.showFor(5000);
                    }
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    int selectedAudio = -1;

    int audioIndex = -1;

    /**
     * Empty, so BACK does not close the screen by itself; leaving goes through confirmExit.
     */
    public void onBackPressed() {
    }

    /**
     * The end of the media closes the screen. The result is whatever was set before:
     * RESULT_CANCELED unless an error changed it.
     */
    public void onCompletion(MediaPlayer mp) {

        finish();
    }

    /**
     * Logs the two common codes and sets RESULT_OK. Returning false makes MediaPlayer call
     * onCompletion next, which finishes the activity.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            Log.v("PlayActivity", "Media Error, Server Died " + extra);
        else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
            Log.v("PlayActivity", "Media Error, Error Unknown " + extra);
        setResult(RESULT_OK);
        return false;
    }

    /**
     * Releases both players, dismisses the loading dialog and shuts the executors down. shutdown
     * lets a running task finish; the heartbeat was already cancelled in onPause.
     */
    protected void onDestroy() {
        super.onDestroy();
        dataModeHandler.removeCallbacks(hideDataModeRunnable);
        try {
            surfaceHolder = null;
            surfaceView = null;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (exoPlayer != null)
                exoPlayer.release();
        } catch (Exception e) {

        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (subtitleExecutor != null) {
            subtitleExecutor.shutdown();
            subtitleExecutor.purge();
            subtitleExecutor = null;
        }
        if (ioExecutor != null) {
            ioExecutor.shutdown();
            ioExecutor.purge();
            ioExecutor = null;
        }
        if (bufferExecutor != null) {
            bufferExecutor.shutdown();
            bufferExecutor.purge();
            bufferExecutor = null;
        }
        if (loginExecutor != null) {
            loginExecutor.shutdown();
            loginExecutor.purge();
        }
        session = null;
    }

    /**
     * QR bitmap currently in ivAds, recycled whenever it is replaced or the ad is hidden; only the
     * QR branch of applyAds sets it.
     */
    Bitmap adBitmap = null;
    /**
     * Shared by HeartbeatTask, which reads checkInterval and lastCheckTime, and applyAds, which
     * fills it from the server reply.
     */
    public AdConfig adConfig = new AdConfig();

    /**
     * Fetches story.txt for this mid with a 5 s read timeout and hands the text to whichever
     * controller is active. story starts as "", so a non-200 reply or any error gives an empty
     * story.
     */
    class StoryTask extends AsyncTask<String, Void, String> {
        String story;

        @Override
        protected void onPreExecute() {
            story = "";
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                AuthManager.prefs.getString("subtitle_lang", "por").equals("");

                String storyUrl = "http://updates.example/api/files/" + mid + "/story.txt";
                HttpURLConnection http = (HttpURLConnection) new URL(storyUrl).openConnection();
                http.setReadTimeout(5000);
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = new BufferedInputStream(http.getInputStream());
                    byte buffer[] = new byte[524288];
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int len;
                    while (true) {
                        len = is.read(buffer);
                        if (len == -1)
                            break;
                        outputStream.write(buffer, 0, len);
                    }
                    is.close();
                    story = outputStream.toString();
                }
                http.disconnect();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread; with any other playerType the text is dropped.
            if (AuthManager.playerType == 1)
                mediaController.setStory(story);
            else if (AuthManager.playerType == 3)
                exoController.setStory(story);
        }
    }

    StoryTask storyTask;

    /**
     * Cancels a previous fetch and purges the queue so the new task fits the executor's single
     * slot; called by both start paths.
     */
    public void loadStory() {
        if (storyTask != null)
            storyTask.cancel(true);
        ioExecutor.purge();

        storyTask = new StoryTask();
        storyTask.executeOnExecutor(ioExecutor);
    }

    /**
     * Tears down in order: wake lock and player properties, ad animation and bitmap, controllers,
     * progress sampling, heartbeat, subtitle poll and BufferTask, then the resume record and the
     * active player, and finally the loading dialog. It ends with finish(), so leaving the
     * foreground ends the screen instead of keeping a paused player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();

        PropertyStore.setProperty("media.hiplayer.qstart", "1");
        PropertyStore.setProperty("sys.athomics.vod.resume", "false");
        ImageView imageView = findViewById(R.id.ivAds);
        if (imageView != null) {
            imageView.animate().cancel();
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        }
        // Drops pending hide callbacks so none fires after the views are cleared.
        adHandler.removeCallbacksAndMessages(null);
        findViewById(R.id.layoutAds).setVisibility(View.GONE);

        // The bitmap is detached from the view before recycle, so the view does not draw a
        // recycled bitmap.
        if (adBitmap != null && !adBitmap.isRecycled()) {
            ((ImageView) findViewById(R.id.ivAds)).setImageBitmap(null);
            adBitmap.recycle();
            adBitmap = null;
        }

        if (mediaController != null && mediaController.isShowing())
            mediaController.hide();
        if (exoController != null && exoController.isShowing())
            exoController.dismiss();

        progressHandler.removeCallbacks(progressRunnable);
        // Cancelling interrupts the heartbeat's sleep, and purge removes the task if it is still
        // queued.
        if (heartbeatTask != null) {
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
        loginExecutor.purge();

        subtitleHandler.removeCallbacks(subtitleRunnable);
        if (bufferTask != null) {
            bufferTask.cancel(true);
            bufferExecutor.purge();
        }

        if (AuthManager.playerType == 1) {
            try {

                // Example: durationSec 5400 and curPosSec 1200 store (1200, 5400) in resumelist
                // and history. At 5395 the test curPosSec < 5390 fails and the row is deleted, and
                // a 500 s video is not recorded at all. sqlEscapeString quotes mid for the
                // statements.
                if (curPosSec > 0 && durationSec > 0 && durationSec > 10 * 60) { // skip too short videos
                    String mId = DatabaseUtils.sqlEscapeString(mid);
                    if (curPosSec < durationSec - 10) {   // lets not add if its finished
                        session.writeDb.execSQL("insert or replace into resumelist(mid,position,duration) values(" + mId + "," + curPosSec + "," + durationSec + ")");
                        session.writeDb.execSQL("update history set resumePos=" + curPosSec + ",duration=" + durationSec + "  where mid=" + mId);
                    } else
                        session.writeDb.execSQL("delete from resumelist where mid=" + mId);
                }

            } catch (Exception e) {
            }
            // Hides the MediaPlayer surface container before the player is stopped.
            findViewById(R.id.videoSurfaceContainer).setVisibility(View.GONE);

            try {
                if (dataSource != null) {
                    dataSource.close();
                    dataSource = null;
                }
            } catch (Exception e) {

            }
            try {
                if (mediaPlayer != null) {
                    // stop and reset return the MediaPlayer to its idle state; release happens in
                    // onDestroy.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            } catch (Exception e) {

            }


            try {
                localBuffer.stop();
            } catch (Exception e) {

            }
            try {
                cacheManager.release();
            } catch (Exception e) {

            }
        } else if (AuthManager.playerType == 3) {
            // Same saving rule as the MediaPlayer branch.
            if (curPosSec > 0 && durationSec > 0 && durationSec > 10 * 60) { // skip too short videos
                String mId = DatabaseUtils.sqlEscapeString(mid);
                if (curPosSec < durationSec - 10) {   // lets not add if its finished
                    session.writeDb.execSQL("insert or replace into resumelist(mid,position,duration) values(" + mId + "," + curPosSec + "," + durationSec + ")");
                    session.writeDb.execSQL("update history set resumePos=" + curPosSec + ",duration=" + durationSec + "  where mid=" + mId);
                } else
                    session.writeDb.execSQL("delete from resumelist where mid=" + mId);
            }
            try {
                if (exoPlayer != null) {
                    // The tracking runnable is removed before release so it does not query a
                    // released player.
                    exoHandler.removeCallbacks(exoTrackingRunnable);
                    exoPlayer.stop();
                    exoPlayer.release();
                }
            } catch (Exception e) {

            }
        }

        if (loadingDialog != null)
            loadingDialog.dismiss();

        PropertyStore.setProperty("service.media.hiplayer.graphic", "true");
        finish();
    }

    /**
     * Reads this mid's resumelist row, whose positions are seconds, and converts it to a
     * millisecond seek 5 s earlier; within 10 s of the recorded end no resume is offered. When a
     * seek remains, ResumeAskDialog asks, unless the resume property is "true", which resumes
     * without asking. Every branch ends in startPlayback; with no row and that property set, a
     * toast says there is nothing to resume. Example: position 1200 and duration 5400 give
     * resumeSeekMs 1195000; position 5395 gives none; position 3 clamps to 0 and starts from the
     * beginning.
     */
    public void onPrepared(final MediaPlayer mp) {
        resumeSeekMs = -1;
        String mId = DatabaseUtils.sqlEscapeString(mid);
        hasResume = false;
        Cursor cursor = null;
        try {
            cursor = session.readDb.rawQuery("select position,duration from resumelist where mid=" + mId + ";", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                hasResume = true;
                int position = cursor.getInt(0);
                int duration = cursor.getInt(1);
                resumeSeekMs = position;

                if (duration != 0)
                    if (duration <= position + 10)
                        resumeSeekMs = -1;
                    else {
                        // The assignment in the condition sets resumeSeekMs to position - 5 and
                        // clamps it to 0 when negative. A recorded duration of 0 skips the end
                        // check.
                        if ((resumeSeekMs = position - 5) < 0) resumeSeekMs = 0;
                        resumeSeekMs = resumeSeekMs * 1000;
                    }
                else {
                    if ((resumeSeekMs = position - 5) < 0) resumeSeekMs = 0;
                    resumeSeekMs = resumeSeekMs * 1000;
                }

                if (resumeSeekMs > 0) {
                    // A dialog left from an earlier call is closed and replaced.
                    if (resumeDialog != null) {
                        if (resumeDialog.isShowing())
                            resumeDialog.dismiss();
                        resumeDialog = null;
                    }
                    if (!PropertyStore.getPropertyOrDefault("sys.athomics.vod.resume", "false").equals("true")) {
                        resumeDialog = new ResumeAskDialog(PlayActivity.this, position, duration, new ResumeAskDialog.ResumeListener() {
                            @Override
                            public void onResumeChoice(boolean selectedResume) {
                                // Accepting keeps resumeSeekMs; declining clears it so playback
                                // starts at zero.
                                if (selectedResume)
                                ;
                                else
                                    resumeSeekMs = -1;
                                startPlayback(mp);
                            }
                        });
                        resumeDialog.setCancelable(false);
                        resumeDialog.show();
                    } else startPlayback(mp);
                } else startPlayback(mp);
            } else {

                if (PropertyStore.getPropertyOrDefault("sys.athomics.vod.resume", "false").equals("true")) {
                    Toast.makeText(this, getString(R.string.no_resume_info), Toast.LENGTH_LONG).show();
                }
                startPlayback(mp);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }


    }

    /**
     * Loop started by onResume on loginExecutor and cancelled in onPause. Each round checks for
     * inactivity and pings /api/hello with the access token; on failure it asks /api/reissue for
     * new tokens. ERROR_5 triggers a full re-login, while other errors show a message, wait 10 s
     * and finish. The round then reports a hit once per mid, fetches ad settings when their
     * interval has passed and sleeps refreshIntervalSec seconds. An exception escaping a round
     * ends the loop.
     */
    class HeartbeatTask extends AsyncTask<String, Void, String> {

        long lastActivityTime;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Starts at launch and moves forward on each successful hello or reissue.
            lastActivityTime = elapsedRealtime();
            ParsedMap jsonMap;
            ParsedMap dataMap;
            JsonParser jsonParser;
            String accessToken;
            String refreshToken;
            try {
                jsonMap = new ParsedMap();
                jsonParser = new JsonParser();

                accessToken = session.getAccessToken();
                refreshToken = session.getRefreshToken();
            } catch (Exception e) {
                return null;
            }

            while (true) {
                boolean isHelloOk;
                boolean isForceLogin = false;
                try {
                    if (isCancelled())
                        return null;

                    // After ten refresh intervals without success, ERROR_1000 is shown and
                    // finish() follows 10 s later, which leads to onPause cancelling this task.
                    // Example: refreshIntervalSec 30 allows 300000 ms.
                    if ((elapsedRealtime() - lastActivityTime) > AuthManager.refreshIntervalSec * 1000L * 10L) {
                        showError("ERROR_1000");
                        Thread.sleep(10000);
                        finish();
                    }
                    // Only the exact body "ok" counts; the "" returned for any failure goes to the
                    // reissue branch.
                    isHelloOk = httpRequest(AuthManager.portalServerUrl + "/api/hello", null, false, accessToken).equals("ok");
                } catch (Exception e) {
                    break;
                }

                if (isHelloOk) {
                    lastActivityTime = elapsedRealtime();
                } else {
                    // the server no longer accepts the token: ask for a new pair
                    try {
                        // Sends the current token pair. Success needs state 200 and result
                        // "success"; the new tokens then go to the session and are used for later
                        // hellos. An empty reply leaves the tokens unchanged for a retry in the
                        // next round.
                        jsonMap.clear();
                        jsonMap.put("accessToken", accessToken);
                        jsonMap.put("refreshToken", refreshToken);
                        String reissue = httpRequest(AuthManager.portalServerUrl + "/api/reissue", jsonMap.toJson().getBytes(), false, null);
                        if (!reissue.equals("")) {
                            jsonParser.reset();
                            ParsedMap responseMap = (ParsedMap) jsonParser.parse(reissue);

                            // A missing or differently typed field throws here, and the
                            // surrounding catch treats it like an empty reply.
                            long state = (Long) responseMap.get("state");
                            String strResult = (String) responseMap.get("result");

                            if (state == 200 && strResult.equals("success")) {
                                lastActivityTime = elapsedRealtime();
                                dataMap = (ParsedMap) responseMap.get("data");
                                accessToken = (String) dataMap.get("accessToken");
                                refreshToken = (String) dataMap.get("refreshToken");
                                try {
                                    session.setAccessToken(accessToken);
                                    session.setRefreshToken(refreshToken);
                                } catch (Exception e) {
                                }
                            } else {
                                String strMessage = (String) responseMap.get("message");
                                // ERROR_5 requests the re-login below in this same round; any
                                // other message ends playback.
                                if (strMessage.equals("ERROR_5"))
                                    isForceLogin = true;
                                else {
                                    showError(strMessage);
                                    try {
                                        Thread.sleep(10000);
                                    } catch (Exception e) {
                                    }
                                    finish();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                try {
                    if (isForceLogin) {

                        // Logs in again using the session's auth id as both username and password,
                        // plus three fields from MyApplicationMain. Success stores the tokens, the
                        // XML that MainActivity.decodeNdata makes from ndata, and the expiration.
                        String userName = session.getAuthId();
                        jsonMap.clear();
                        jsonMap.put("username", userName);
                        jsonMap.put("password", userName);
                        jsonMap.put("isMobile", MyApplicationMain.isMobile);
                        jsonMap.put("imei", MyApplicationMain.proxyHost);
                        jsonMap.put("service", MyApplicationMain.wrapperKey);

                        String reLogin = httpRequest(AuthManager.portalServerUrl + "/api/login", jsonMap.toJson().getBytes(), false, null);

                        if (!reLogin.equals("")) {
                            jsonParser.reset();
                            ParsedMap responseMap = (ParsedMap) jsonParser.parse(reLogin);

                            long state = (Long) responseMap.get("state");
                            String strResult = (String) responseMap.get("result");

                            if (state == 200 && strResult.equals("success")) {
                                dataMap = (ParsedMap) responseMap.get("data");
                                accessToken = (String) dataMap.get("accessToken");
                                refreshToken = (String) dataMap.get("refreshToken");
                                session.setAccessToken(accessToken);
                                session.setRefreshToken(refreshToken);

                                String ndata = (String) dataMap.get("ndata");
                                String xml = MainActivity.decodeNdata(ndata);
                                session.setAuthXml(xml);
                                long expiredTime = (Long) dataMap.get("expiration");
                                session.setAuthExpire(expiredTime);
                            } else {
                                String msgCode = (String) responseMap.get("message");
                                msgCode.equals("ERROR_2");
                                // A failed login shows the message and ends playback after 10 s.
                                showError(msgCode);

                                try {
                                    Thread.sleep(10000);
                                } catch (Exception e) {
                                }
                                finish();

                            }
                        }
                    }

                    // lastMid is updated even when the hit is skipped for a resumed item, so each
                    // mid is considered once.
                    if (!lastMid.equals(mid)) {

                        if (!hasResume)
                            try {
                                jsonMap.clear();
                                jsonMap.put("mediaId", mid);
                                httpRequest(AuthManager.portalServerUrl + "/api/hit", jsonMap.toJson().getBytes(), false, null);
                            } catch (Exception e) {
                            }
                        lastMid = mid;
                    }

                    try {
                        // Fetches ad settings every checkInterval seconds, sending position and
                        // duration in seconds (0 before sampling) and the ads_ts_vod list of
                        // stamps already shown. Example: checkInterval 50 waits 50000 ms between
                        // requests. The reply is applied only if the task was not cancelled in the
                        // meantime.
                        if (Math.abs(elapsedRealtime() - adConfig.lastCheckTime) >= adConfig.checkInterval * 1000) {
                            adConfig.lastCheckTime = elapsedRealtime();
                            jsonMap.clear();
                            jsonMap.put("id", mid);
                            jsonMap.put("type", 1);
                            jsonMap.put("curPos", (curPosSec > 0 ? curPosSec : 0));
                            jsonMap.put("duration", (durationSec > 0 ? durationSec : 0));
                            jsonMap.put("adsTs", AppPrefs.prefs.getString("ads_ts_vod", ""));
                            String hrStr = httpRequest(AuthManager.portalServerUrl + "/ads/", jsonMap.toJson().getBytes(), false, null);
                            if (hrStr != null)
                                if (!hrStr.equals(""))
                                    if (!isCancelled())
                                        applyAds(hrStr);
                        }
                    } catch (Exception e) {
                    } finally {
                        // Cleared every round so keys from one request do not leak into the next
                        // body.
                        jsonMap.clear();
                    }
                    try {

                        // cancel(true) interrupts this sleep, and the next round's isCancelled
                        // check then returns.
                        Thread.sleep(AuthManager.refreshIntervalSec * 1000L);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * True when urlType is 3 or the session source mode is 17; the player actually running is
     * AuthManager.playerType, which setPlayerType sets separately.
     */
    private boolean useExoPlayer() {
        return urlType == 3 || (session.getSourceMode() == 17);
    }

    /**
     * Monotonic milliseconds since boot, so measured intervals are not disturbed by wall-clock
     * changes.
     */
    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Parses the ads reply, and nothing changes unless show is 1. It then copies the settings with
     * defaults, stores urlMain, and prefers the device-language url and msg keys over the generic
     * ones. Ads whose stamp was already shown, whose url is empty, or whose width or height is not
     * positive are dropped. A new stamp is appended to ads_ts_vod, then the UI thread shows either
     * Base64 image data through Glide with a zoom animation or a QR code of the url, hidden after
     * timeout seconds.
     */
    void applyAds(String adsJson) {
        JsonParser parser = new JsonParser();
        ParsedMap jsonMap = null;
        try {
            parser.reset();
            jsonMap = (ParsedMap) parser.parse(adsJson);

            // A missing show counts as 0; when show is false, the other fields, checkInterval
            // included, keep their previous values.
            adConfig.show = (jsonMap.get("show") == null ? 0 : (Long) jsonMap.get("show")) == 1;
            if (adConfig.show) {
                adConfig.ts = (String) (jsonMap.get("ts") == null ? "" : jsonMap.get("ts"));
                // Numbers must arrive as Long for these unboxing casts; anything else throws, and
                // the outer catch ignores the whole reply.
                adConfig.marginTop = (long) (jsonMap.get("marginTop") == null ? 0L : jsonMap.get("marginTop"));
                adConfig.marginRight = (long) (jsonMap.get("marginRight") == null ? 0L : jsonMap.get("marginRight"));
                adConfig.width = (long) (jsonMap.get("width") == null ? 0L : jsonMap.get("width"));
                adConfig.height = (long) (jsonMap.get("height") == null ? 0L : jsonMap.get("height"));
                adConfig.percent = (long) (jsonMap.get("percent") == null ? 0L : jsonMap.get("percent"));
                adConfig.alpha = (long) (jsonMap.get("alpha") == null ? 0L : jsonMap.get("alpha"));
                adConfig.sid = (String) (jsonMap.get("sid") == null ? "" : jsonMap.get("sid"));
                adConfig.timeout = (long) (jsonMap.get("timeout") == null ? 0L : jsonMap.get("timeout"));
                adConfig.interval = (long) (jsonMap.get("interval") == null ? 0L : jsonMap.get("interval"));
                adConfig.repeat = (long) (jsonMap.get("repeat") == null ? 0L : jsonMap.get("repeat"));
                adConfig.msgSize = (long) (jsonMap.get("msgSize") == null ? 10L : jsonMap.get("msgSize"));
                adConfig.msgColor = (String) (jsonMap.get("msgColor") == null ? "#FFFFFFFF" : jsonMap.get("msgColor"));
                adConfig.checkInterval = (long) (jsonMap.get("checkInterval") == null ? 50L : jsonMap.get("checkInterval"));
                adConfig.time1 = (long) (jsonMap.get("time1") == null ? 500L : jsonMap.get("time1"));
                adConfig.time2 = (long) (jsonMap.get("time2") == null ? 150L : jsonMap.get("time2"));
                adConfig.time3 = (long) (jsonMap.get("time3") == null ? 250L : jsonMap.get("time3"));


                if (jsonMap.get("urlMain") != null) {
                    String urlMain = (String) jsonMap.get("urlMain");
                    AppPrefs.editor.putString("ads_url_main", urlMain);
                    AppPrefs.editor.commit();
                }

                String lang = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    lang = getResources().getConfiguration().getLocales().get(0).getLanguage();
                else
                    lang = getResources().getConfiguration().locale.getLanguage();

                // Example: with language "pt", url-pt wins over url, and a reply with neither
                // gives "".
                adConfig.url = (String) (jsonMap.get("url-" + lang) == null ? (jsonMap.get("url") == null ? "" : jsonMap.get("url")) : jsonMap.get("url-" + lang));
                adConfig.urlText = (String) (jsonMap.get("url_text") == null ? "" : jsonMap.get("url_text"));
                adConfig.message = (String) (jsonMap.get("msg-" + lang) == null ? (jsonMap.get("msg") == null ? "" : jsonMap.get("msg")) : jsonMap.get("msg-" + lang));


                String presentedTsStr = AppPrefs.prefs.getString("ads_ts_vod", "");

                // The stamp list is comma-terminated, such as "12,7,", and prefixing a comma lets
                // contains match whole entries only. Example: stamp 7 finds ",7," and is skipped;
                // stamp 2 finds no ",2," and goes on.
                if (adConfig.ts.equals("") || ("," + presentedTsStr).contains("," + adConfig.ts + ","))
                    return;
                if (adConfig.url == null || adConfig.url.equals(""))
                    return;
                if (adConfig.width <= 0 || adConfig.height <= 0)
                    return;

                // openMedia empties this list, so an ad can appear again in a later playback.
                AppPrefs.editor.putString("ads_ts_vod", presentedTsStr + adConfig.ts + ",");
                AppPrefs.editor.commit();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {  // simple ads
                            // Margins arrive in dp and are scaled by density: marginTop 20 at
                            // density 2 becomes 40 px.
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.layoutAds).getLayoutParams();
                            int topMargin = (int) adConfig.marginTop;
                            int rightMargin = (int) adConfig.marginRight;
                            float scale = getResources().getDisplayMetrics().density;
                            lp.topMargin = (int) (((float) topMargin) * scale);
                            lp.rightMargin = (int) (((float) rightMargin) * scale);
                            findViewById(R.id.layoutAds).setLayoutParams(lp);

                            final TextView textView = findViewById(R.id.tvAds);
                            // The message stays invisible until the image animation finishes.
                            textView.setVisibility(View.INVISIBLE);
                            textView.setText("");
                            if (adConfig.message != null && !adConfig.message.equals("")) {
                                textView.setText(adConfig.message);
                                textView.setTextColor(Color.parseColor(adConfig.msgColor));
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adConfig.msgSize);
                            }

                            if (!adConfig.url.startsWith("http://") && !adConfig.url.startsWith("https://")) {
                                // the ad image itself is sent Base64 encoded
                                final ImageView imageView = findViewById(R.id.ivAds);
                                imageView.setAlpha(0f);

                                findViewById(R.id.layoutAds).setVisibility(View.VISIBLE);

                                byte[] data = Base64.decode(adConfig.url, Base64.DEFAULT);

                                if (imageView.getDrawable() != null) {
                                    if (adBitmap != null && !adBitmap.isRecycled()) {
                                        (imageView).setImageBitmap(null);
                                        adBitmap.recycle();
                                        adBitmap = null;
                                    }
                                }
                                // With a percent, width and height are equal: that share of the
                                // shorter screen side, clamped to 50..600 px. Otherwise the dp
                                // sizes are converted. Example: a 1920x1080 screen at 30 percent
                                // gives 324 px.
                                final float width = (adConfig.percent > 0) ? Math.max(50, Math.min((int) (Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * adConfig.percent / 100.0f), 600)) : (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adConfig.width, getResources().getDisplayMetrics()));
                                final float height = (adConfig.percent > 0) ? Math.max(50, Math.min((int) (Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * adConfig.percent / 100.0f), 600)) : (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adConfig.height, getResources().getDisplayMetrics()));

                                // The stamp is added to the cache key, memory caching is skipped,
                                // and the image is decoded at the computed size.
                                RequestBuilder<Drawable> imgReq = Glide.with(imageView.getContext())
                                        .load(data)
                                        .signature(new ObjectKey(adConfig.ts));
                                imgReq.dontTransform()
                                        .override((int) width, (int) height)
                                        .skipMemoryCache(true)
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                return false;
                                            }

                                            // Second and third steps of the entrance: shrink to
                                            // 0.8 over time2, overshoot back to full size over
                                            // time3, then reveal the message text.
                                            private void shrink(ImageView iv, final TextView tv) {
                                                iv.animate()
                                                        .scaleX(0.8f).scaleY(0.8f)
                                                        .setDuration(adConfig.time2)
                                                        .setInterpolator(new AccelerateInterpolator())
                                                        .withEndAction(() -> growBack(iv, tv))
                                                        .start();
                                            }

                                            private void growBack(ImageView iv, TextView tv) {
                                                iv.animate()
                                                        .scaleX(1f).scaleY(1f)
                                                        .setDuration(adConfig.time3)
                                                        .setInterpolator(new OvershootInterpolator(3f))
                                                        .withEndAction(() -> {
                                                            showText(tv);
                                                        })
                                                        .start();

                                            }

                                            private void showText(TextView tv) {
                                                tv.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                                // Alpha arrives as a percentage: 80 gives 0.8, and
                                                // 150 is capped at 1.
                                                float al = adConfig.alpha;
                                                al = al / 100;
                                                if (al > 1) al = 1;

                                                float factor = 0f;

                                                if (true) {
                                                    // The ad grows to at most half the screen height,
                                                    // and at most 2.5 times its size. Example: a 1080 px
                                                    // high screen and a 324 px ad give 540 / 324, about
                                                    // 1.67. With the pivot at the top-right corner, that
                                                    // corner stays fixed while scaling.
                                                    factor = Math.min(2.5f, getResources().getDisplayMetrics().heightPixels * 0.5f / height);

                                                    final ViewGroup.LayoutParams params = imageView.getLayoutParams();
                                                    params.width = (int) (width);
                                                    params.height = (int) (height);
                                                    imageView.setLayoutParams(params);

                                                    imageView.setPivotX(width);
                                                    imageView.setPivotY(0f);

                                                    imageView.setScaleX(0.2f);
                                                    imageView.setScaleY(0.2f);
                                                    imageView.animate()
                                                            .scaleX(factor).scaleY(factor)
                                                            .alpha(al)
                                                            .setDuration(adConfig.time1)
                                                            .setInterpolator(new DecelerateInterpolator())
                                                            .withEndAction(() -> {
                                                                shrink(imageView, textView);
                                                            })
                                                            .start();
                                                } else {
                                                    imageView.setAlpha(al);
                                                    textView.setVisibility(View.VISIBLE);
                                                }

                                                adHandler.removeCallbacks(hideAdsRunnable);
                                                // The ad hides after timeout seconds; a missing
                                                // timeout is 0 and posts the hide at once.
                                                adHandler.postDelayed(hideAdsRunnable, adConfig.timeout * 1000);

                                                // Returning false lets Glide put the drawable into
                                                // the view itself.
                                                return false;
                                            }

                                        })
                                        .into(imageView);
                                return;
                            }

                            // a link is shown as a QR code
                            ImageView imageView = findViewById(R.id.ivAds);
                            imageView.setAlpha(0f);
                            findViewById(R.id.layoutAds).setVisibility(View.VISIBLE);

                            try {
                                // Same sizing as the image branch, except that a percent gives a
                                // square.
                                float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adConfig.width, getResources().getDisplayMetrics());
                                float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adConfig.height, getResources().getDisplayMetrics());

                                if (adConfig.percent > 0) {
                                    width = (int) (Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * adConfig.percent / 100.0f);
                                    width = Math.max(50, Math.min((int) width, 600));
                                    height = width;
                                }


                                // If encoding fails or returns null, the previous content stays;
                                // alpha, message and hide timer are applied either way.
                                Bitmap bitmap = QrEncoder.encodeAsBitmap(adConfig.url, BarcodeFormat.QR_CODE, (int) width, (int) height);
                                if (bitmap != null) {
                                    if (imageView.getDrawable() != null) {
                                        if (adBitmap != null && !adBitmap.isRecycled()) {
                                            (imageView).setImageBitmap(null);
                                            adBitmap.recycle();
                                            adBitmap = null;
                                        }
                                    }
                                    (imageView).setImageBitmap(bitmap);
                                    adBitmap = bitmap;

                                }
                            } catch (Exception e) {
                            }
                            float al = adConfig.alpha;
                            al = al / 100;
                            if (al > 1) al = 1;
                            imageView.setAlpha(al);
                            textView.setVisibility(View.VISIBLE);
                            adHandler.removeCallbacks(hideAdsRunnable);
                            adHandler.postDelayed(hideAdsRunnable, adConfig.timeout * 1000);
                        } catch (Exception e) {

                        }
                    }
                });
            }
        } catch (Exception ex) {
        } finally {
            if (jsonMap != null)
                jsonMap.clear();
        }
    }

    Handler adHandler = new Handler();
    /**
     * Hides the ad layout and recycles the QR bitmap; an image loaded by Glide stays set in the
     * view. The runnable is already posted on the main looper, so runOnUiThread runs its body at
     * once.
     */
    Runnable hideAdsRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.layoutAds).setVisibility(View.GONE);
                    ImageView imageView = findViewById(R.id.ivAds);
                    if (imageView.getDrawable() != null) {
                        if (adBitmap != null && !adBitmap.isRecycled()) {
                            (imageView).setImageBitmap(null);
                            adBitmap.recycle();
                            adBitmap = null;
                        }
                    }
                }
            });
        }
    };

    /**
     * Buffer question dialog, replaced each time openMedia asks.
     */
    BufferAskDialog localBufferDialog;

    /**
     * Clears the shown-ad stamps, then chooses how to play. URLs from certain hosts are candidates
     * for local buffering, and when the local_buffer preference is off and buffer_size_ask is
     * below 3, a BufferAskDialog asks first. Buffering with isDownloadPathMissing() true uses
     * LocalBuffer and MediaPlayer in source mode 17, and isCloclo or isSyncUserContentUrl URLs use
     * ExoPlayer through resumePlayback on API 24 and later. Everything else prepares the
     * MediaPlayer asynchronously for onPrepared. Any exception during setup finishes the activity.
     */
    void openMedia() {
        AppPrefs.editor.putString("ads_ts_vod", "");
        AppPrefs.editor.commit();
        findViewById(R.id.layoutAds).setVisibility(View.GONE);
        if (playUrl == null || playUrl.equals("http://failed.")) {
            setResult(-2);
            finish();
        } else {
            try {
                String cacheVal = PropertyStore.getPropertyOrDefault("persist.sys.player.cache.lowbak", "" + 2000);
                int cacheLowBak = Integer.parseInt(cacheVal);
            } catch (Exception e) {
            }

            try {
                boolean doBuffer = false;
                if (playUrl.startsWith("https://iptv.cool/") || isCloclo() || (playUrl.startsWith("https://") && playUrl.contains(".4sync.com/")) || (playUrl.startsWith("https://") && playUrl.contains(".icedrive.io/")))
                    doBuffer = true;

                // Example: a candidate URL with local_buffer off and buffer_size_ask at 3 plays
                // directly without buffering; a non-candidate URL is never asked about.
                if (!doBuffer || (AuthManager.prefs.getBoolean("local_buffer", false)) || (AuthManager.prefs.getInt("buffer_size_ask", 0) >= 3)) {
                    if (doBuffer && AuthManager.prefs.getBoolean("local_buffer", false))
                        if (isDownloadPathMissing()) {
                            session.setSourceMode(17);
                            String sdcardFolder = session.getMediaDirectory();
                            setPlayerType(1);
                            localBuffer.startBuffering(playUrl, sdcardFolder, mid, title);
                            if (loadingDialog != null)
                                loadingDialog.show();
                        } else if (isCloclo() || isSyncUserContentUrl()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                setPlayerType(3);
                                resumePlayback(playUrl);
                            } else {
                                setPlayerType(1);
                                mediaPlayer.setDataSource(playUrl);
                                mediaPlayer.prepareAsync();
                                if (loadingDialog != null)
                                    loadingDialog.show();
                            }
                        } else {
                            setPlayerType(1);
                            mediaPlayer.setDataSource(playUrl);
                            mediaPlayer.prepareAsync();
                            if (loadingDialog != null)
                                loadingDialog.show();
                        }
                    else if (isCloclo() || isSyncUserContentUrl()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            setPlayerType(3);
                            resumePlayback(playUrl);
                        } else {
                            setPlayerType(1);
                            mediaPlayer.setDataSource(playUrl);
                            mediaPlayer.prepareAsync();
                            if (loadingDialog != null)
                                loadingDialog.show();
                        }
                    } else {
                        setPlayerType(1);
                        mediaPlayer.setDataSource(playUrl);
                        mediaPlayer.prepareAsync();
                        if (loadingDialog != null)
                            loadingDialog.show();
                    }
                } else {
                    if (localBufferDialog != null) {
                        if (localBufferDialog.isShowing())
                            localBufferDialog.dismiss();
                        localBufferDialog = null;
                    }

                    // The loading dialog is closed so the question is visible.
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();

                    localBufferDialog = new BufferAskDialog(this, new BufferAskDialog.BufferAskListener() {
                        @Override
                        public void onAnswer(boolean isBuffer) {
                            if (isBuffer) {
                                downloadPath = "/sdcard/";
                                if (isDownloadPathMissing()) {
                                    // Stored so later candidate URLs buffer without asking.
                                    AuthManager.prefsEditor.putBoolean("local_buffer", true);
                                    AuthManager.prefsEditor.commit();
                                    session.setSourceMode(17);
                                    String sdcardFolder = session.getMediaDirectory();
                                    PlayActivity.this.setPlayerType(1);
                                    localBuffer.startBuffering(playUrl, sdcardFolder, mid, title);
                                    if (loadingDialog != null)
                                        loadingDialog.show();
                                } else {
                                    try {
                                        if (isCloclo() || isSyncUserContentUrl()) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                setPlayerType(3);
                                                resumePlayback(playUrl);
                                            } else {
                                                setPlayerType(1);
                                                mediaPlayer.setDataSource(playUrl);
                                                mediaPlayer.prepareAsync();
                                                if (loadingDialog != null)
                                                    loadingDialog.show();
                                            }
                                        } else {
                                            setPlayerType(1);
                                            mediaPlayer.setDataSource(playUrl);
                                            mediaPlayer.prepareAsync();
                                            if (loadingDialog != null)
                                                loadingDialog.show();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                try {
                                    if (isCloclo() || isSyncUserContentUrl()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            setPlayerType(3);
                                            resumePlayback(playUrl);
                                        } else {
                                            setPlayerType(1);
                                            mediaPlayer.setDataSource(playUrl);
                                            mediaPlayer.prepareAsync();
                                            if (loadingDialog != null)
                                                loadingDialog.show();
                                        }
                                    } else {
                                        setPlayerType(1);
                                        mediaPlayer.setDataSource(playUrl);
                                        mediaPlayer.prepareAsync();
                                        if (loadingDialog != null)
                                            loadingDialog.show();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                    localBufferDialog.show();
                }
            } catch (Exception e) {
                finish();
            }
        }
        // Shows the mobile-data notice for five seconds when wifi_only is set and the connection
        // is neither Wi-Fi nor Ethernet.
        if ((AuthManager.prefs.getBoolean("wifi_only", false)) && (!MyApplicationMain.isWifiOrEthernet())) {
            findViewById(R.id.tvDataMode).setVisibility(View.VISIBLE);
            dataModeHandler.postDelayed(hideDataModeRunnable, 5000);
        }
    }

    /**
     * Returns false only when the downpath property is set and a line of the mount table mentions
     * /mnt/media_rw/ plus that path's base name without type sdcardfs or ext. An empty property,
     * no such line or a read failure give true. Example: property "/storage/usb1" and a line
     * holding "/mnt/media_rw/usb1" with another filesystem type return false.
     */
    public boolean isDownloadPathMissing() {
        String downPath = PropertyStore.getPropertyOrDefault("persist.sys.athomics.downpath", "");
        boolean result = true;
        if (!downPath.equals("")) {
            String baseName = FilenameUtils.getBaseName(downPath);
            try {
                Process process = Runtime.getRuntime().exec("/system/bin/mount");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                Environment.getExternalStorageDirectory().getAbsolutePath();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("/mnt/media_rw/" + baseName) && !line.contains("type sdcardfs")
                            && !line.contains("type ext"))
                        result = false;
                }
                reader.close();
                // The output is read to the end before waitFor, so the process cannot stall on a
                // full pipe.
                process.waitFor();
                return result;
            } catch (IOException | InterruptedException e) {
            }
        }
        return result;
    }

    /**
     * Hands the URL to the MediaPlayer and prepares asynchronously, so onPrepared continues;
     * errors are ignored.
     */
    public void playUrl(String url, String mid, String title) {
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the source so onPause can close it, then prepares asynchronously; setup errors are
     * ignored.
     */
    public void playFile(PlayerDataSource fileDataSource, String logicUrl, String fileTitle) {
        dataSource = fileDataSource;
        try {
            mediaPlayer.setDataSource(fileDataSource);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {

        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_play, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }


    /**
     * Runs a system display command with the scale value and blocks until it exits; a missing
     * command or any failure is ignored. startPlayback passes 2, and toggleAspectRatio passes 2 or
     * 1.
     */
    void setDisplayAspectRatio(final int videoScale) {
        try {
            String command = "/system/bin/hidisp setaspectratio " + videoScale;
            final Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
        } catch (Exception e) {
        }
    }

    /**
     * On the first rendered video frame, hides the loading views, fits the SurfaceView to the
     * screen keeping the video's aspect ratio, centers it, and starts position sampling after five
     * seconds. Example: a 1920x1080 screen (1.78) with 1440x1080 video (1.33) keeps height 1080,
     * gets width 1440 and an x offset of 240. Returns false for every event.
     */
    public boolean onInfo(final MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (loadingDialog.isShowing())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.hide();
                    }
                });
            findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();
            float videoProportion = (float) videoWidth / (float) videoHeight;
            float screenProportion = (float) width / (float) height;
            if (screenProportion < videoProportion) {
                height = (int) ((float) width / videoProportion);
            } else {
                width = (int) ((float) height * videoProportion);
            }
            // The surface buffer stays at the video's native size, and the view size set below
            // scales it.
            surfaceHolder.setFixedSize(videoWidth, videoHeight);

            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            surfaceView.setLayoutParams(lp);
            surfaceView.setX((getWindow().getDecorView().getWidth() - width) / 2);
            surfaceView.setY(((getWindow().getDecorView().getHeight()) - height) / 2);
            surfaceView.invalidate();

            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.postDelayed(progressRunnable, 5000);
        }
        return false;
    }


    /**
     * Acquires the wake lock released in onPause and starts a new HeartbeatTask on every resume.
     */
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();

        PropertyStore.setProperty("log.tag.Glide", "SUPPRESS");
        PropertyStore.setProperty("log.tag.FFMPEG", "SUPPRESS");
        PropertyStore.setProperty("log.tag.HiPlayer", "SUPPRESS");
        PropertyStore.setProperty("media.hiplayer.qstart", "0");

        heartbeatTask = new HeartbeatTask();
        heartbeatTask.executeOnExecutor(loginExecutor);
    }

    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Closes a showing resume dialog with dismissOnce when the activity stops.
     */
    protected void onStop() {
        super.onStop();
        if (resumeDialog != null)
            if (resumeDialog.isShowing())
                resumeDialog.dismissOnce();
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * Only player types 1 and 3 act; any other value leaves playback untouched.
     */
    public void pause() {
        if (AuthManager.playerType == 1)
            mediaPlayer.pause();
        else if (AuthManager.playerType == 3)
            exoPlayer.pause();
    }

    LoadingDialog loadingDialog;

    ResumeAskDialog resumeDialog;

    /**
     * Asks before leaving: Yes finishes, which runs onPause and saves the position; No just closes
     * the dialog. Focus starts on No.
     */
    public void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
        builder.setMessage(getString(R.string.exit_stop))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getWindow().setDimAmount(0.0f);
        alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        ((TextView) alertDialog.findViewById(android.R.id.message)).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.default_text_dark));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.textcolor_focus));
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.white));
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.textcolor_focus));
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    ((Button) v).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.white));
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        alertDialog.getButton(Dialog.BUTTON_NEGATIVE).requestFocus();
    }

    /**
     * Only the MediaPlayer is started here.
     */
    public void start() {
        if (AuthManager.playerType == 1)
            mediaPlayer.start();
    }

    /**
     * Stopping from the overlay ends the screen, so onPause saves the position.
     */
    public void stopPlayback() {
        finish();
    }

    public int selectedAudioGroup, selectedAudioTrack;
    public FileChooser subtitleChooser;

    /**
     * Fills the options dialog's (MENU) audio list with the player's audio groups, in audioTracks' order,
     * each by its group's place among the player's tracks (selectTrack); selected is the row that plays.
     */
    void listAudioOptions(int selected) {
        // Resets the option rows with the given selection before adding groups.
        controlDialog.resetAudioOptions(selected);
        // Each group is labelled by its first format's language, and String.valueOf turns a
        // missing language into "null". The track index passed is always 0.
        List<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups();
        for (int g = 0; g < groups.size(); g++)
            if (groups.get(g).getType() == C.TRACK_TYPE_AUDIO)
                controlDialog.addAudioOption(g, 0, String.valueOf(groups.get(g).getTrackFormat(0).language));
    }

    /**
     * Replaces the selection for that group's type with one track; groupIndex must index
     * getCurrentTracks().getGroups(), as listAudioOptions supplies, or get throws.
     */
    public void selectTrack(int groupIndex, int trackIndex) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(
                new TrackSelectionOverride(exoPlayer.getCurrentTracks().getGroups().get(groupIndex).getMediaTrackGroup(), trackIndex)));
    }

    @Override
    public void clear() {

    }

    PowerManager.WakeLock wakeLock;

    // urlType 3 forces ExoPlayer
    int urlType = -1;

    HeartbeatTask heartbeatTask;
    ThreadPoolExecutor loginExecutor;
    /**
     * Built by setupPlayer(3) on API 24 and later; null on older devices.
     */
    public ExoPlayer exoPlayer;
    /**
     * Used to read the mapped audio groups on the first frame and to apply the language preference
     * or a track override.
     */
    DefaultTrackSelector trackSelector;
    private PlayerView playerView;
    /**
     * ExoPlayer's controller; shown by key presses and given title, mid, subtitles and story.
     */
    VodBannerDialog exoController;

    Handler exoHandler;
    /**
     * Refreshed every 300 ms while ExoPlayer plays.
     */
    long exoPosition;
    /**
     * Reposts itself every 300 ms while playerType is 3 and exoPlayer exists; switching type, or
     * onPause removing it, ends the chain.
     */
    Runnable exoTrackingRunnable = new Runnable() {
        @Override
        public void run() {
            if (AuthManager.playerType == 3)
                if (exoPlayer != null) {
                    if (isPlaying())
                        exoPosition = getExoPosition();
                    exoHandler.removeCallbacks(exoTrackingRunnable);
                    exoHandler.postDelayed(exoTrackingRunnable, 300);
                }
        }
    };

    /**
     * Returns 0 while idle, for an empty timeline, or when the timeline gives no answer. Otherwise
     * it converts the player position to microseconds, asks the timeline for the matching position
     * in period 0's window, and converts the result back to milliseconds.
     */
    public long getExoPosition() {
        if (exoPlayer == null || exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            return 0;
        }

        Timeline timeline = exoPlayer.getCurrentTimeline();
        if (timeline == null || timeline.isEmpty()) {
            return 0;
        }

        Timeline.Period period = timeline.getPeriod(0, new Timeline.Period());
        Timeline.Window window = timeline.getWindow(period.windowIndex, new Timeline.Window());

        long currentPositionMillis = exoPlayer.getCurrentPosition();
        long currentPositionMicros = C.msToUs(currentPositionMillis);

        Pair<Object, Long> positionInfo = timeline.getPeriodPosition(
                window,
                period,
                period.windowIndex,
                currentPositionMicros
        );

        if (positionInfo != null) {
            return C.usToMs(positionInfo.second);
        } else {
            return 0;
        }
    }

    /**
     * For MediaPlayer in source modes 3 and 17, each query also pushes download progress to the
     * overlay before the position is returned. For ExoPlayer, it reads getExoPosition while
     * playing and returns session.pausedPosition while paused, reporting -1, which is set when a
     * stream starts, as 0. The result is also kept in playbackPosition.
     */
    @Override
    public int getCurrentPosition() {
        if (AuthManager.playerType == 1) {
            if (session.getSourceMode() == 3)
                mediaController.setBufferProgress(session.getDownloadProgress(), session.getDownloadTotal(), mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            else if (session.getSourceMode() == 17)
                mediaController.setBufferProgress(localBuffer.getProgress(), 0, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            try {
                playbackPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
        } else if (AuthManager.playerType == 3) {
            if (isPlaying()) {
                playbackPosition = (int) getExoPosition();
            } else {
                int pausedPosition = session.pausedPosition;
                if (pausedPosition < 0)
                    playbackPosition = 0;
                else
                    playbackPosition = pausedPosition;
            }
        }
        return playbackPosition;
    }

    /**
     * Milliseconds; a throwing call, such as on a released player, returns 0.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        try {
            duration = AuthManager.playerType == 1 ? mediaPlayer.getDuration() : (int) exoPlayer.getDuration();
        } catch (Exception e) {
        }
        return duration;
    }

    /**
     * For ExoPlayer, buffering and ready both count as playing, including a ready player that is
     * paused; errors give false.
     */
    public boolean isPlaying() {
        boolean ret = false;
        try {
            if (AuthManager.playerType == 1) {
                ret = mediaPlayer.isPlaying();
            } else if (AuthManager.playerType == 3) {
                ret = (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING || exoPlayer.getPlaybackState() == Player.STATE_READY);
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Pending resume target in milliseconds, -1 when none; each consumer clears it after seeking
     * so it is applied once.
     */
    int resumeSeekMs = -1;

    /**
     * Starts a progressive stream with the app user agent and a bandwidth meter. playWhenReady
     * lets it start as soon as enough is loaded, and the first-frame listener handles the audio
     * choice and the resume seek. session.pausedPosition -1 marks that no paused position exists
     * yet.
     */
    void startExoPlayback(String streamUrl) {
        findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
        isPlayingFlag = Boolean.FALSE;
        session.pausedPosition = -1;
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        MediaItem mediaItem = MediaItem.fromUri(streamUrl);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, MyApplicationMain.getUserAgent()), bandwidthMeter);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);

        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
        exoController.setVodInfo(title, mid, subtitleLang);

        loadSubtitles();
        loadStory();
        exoHandler.removeCallbacks(exoTrackingRunnable);
        exoHandler.postDelayed(exoTrackingRunnable, 300);
    }

    /**
     * Applies the same resume rule as onPrepared, for ExoPlayer. The seek is decided here, every
     * branch continues into startExoPlayback, and the first-frame listener applies it.
     */
    void resumePlayback(String streamUrl) {
        resumeSeekMs = -1;
        String mId = DatabaseUtils.sqlEscapeString(mid);
        hasResume = false;
        Cursor cursor = null;
        try {
            cursor = session.readDb.rawQuery("select position,duration from resumelist where mid=" + mId + ";", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                hasResume = true;
                int position = cursor.getInt(0);
                int duration = cursor.getInt(1);
                resumeSeekMs = position;

                if (duration != 0)
                    if (duration <= position + 10)
                        resumeSeekMs = -1;
                    else {
                        if ((resumeSeekMs = position - 5) < 0) resumeSeekMs = 0;
                        resumeSeekMs = resumeSeekMs * 1000;
                    }
                else {
                    if ((resumeSeekMs = position - 5) < 0) resumeSeekMs = 0;
                    resumeSeekMs = resumeSeekMs * 1000;
                }

                if (resumeSeekMs > 0) {
                    if (resumeDialog != null) {
                        if (resumeDialog.isShowing())
                            resumeDialog.dismiss();
                        resumeDialog = null;
                    }
                    if (!PropertyStore.getPropertyOrDefault("sys.athomics.vod.resume", "false").equals("true")) {
                        resumeDialog = new ResumeAskDialog(PlayActivity.this, position, duration, new ResumeAskDialog.ResumeListener() {
                            @Override
                            public void onResumeChoice(boolean selectedResume) {
                                if (selectedResume) ;
                                else
                                    resumeSeekMs = -1;
                                startExoPlayback(streamUrl);
                            }
                        });
                        resumeDialog.setCancelable(false);
                        resumeDialog.show();
                    } else startExoPlayback(streamUrl);
                } else startExoPlayback(streamUrl);
            } else {

                if (PropertyStore.getPropertyOrDefault("sys.athomics.vod.resume", "false").equals("true")) {
                    Toast.makeText(this, getString(R.string.no_resume_info), Toast.LENGTH_LONG).show();
                }
                startExoPlayback(streamUrl);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Switches the active player type and visible container without building players, so the
     * requested type must already be set up. It resets the sampled position, duration and
     * audioIndex, so ExoPlayer's first-frame listener asks for an audio track again.
     */
    void setPlayerType(int type) {
        AuthManager.playerType = type;

        curPosSec = -1;
        durationSec = -1;
        audioIndex = -1;
        if (type == 1) {
            findViewById(R.id.videoSurfaceContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.videoSurfaceContainerExo).setVisibility(View.GONE);
        } else if (type == 3) {
            findViewById(R.id.videoSurfaceContainer).setVisibility(View.GONE);
            findViewById(R.id.videoSurfaceContainerExo).setVisibility(View.VISIBLE);
            isPlayingFlag = Boolean.FALSE;
            audioIndex = -1;
        }
    }

    /**
     * Builds the objects for one player type and marks it active. Type 1 creates or reuses the
     * MediaPlayer, registers this activity for its callbacks and the surface, and makes a new
     * overlay. Type 3 creates the controller dialog, the ExoPlayer with its track selector, load
     * control and renderers, and its listeners, then binds it to the PlayerView with the built-in
     * controls off.
     */
    void setupPlayer(int type) {
        AuthManager.playerType = type;

        curPosSec = -1;
        durationSec = -1;
        if (type == 1) {
            findViewById(R.id.videoSurfaceContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.videoSurfaceContainerExo).setVisibility(View.GONE);
            // surfaceView is set here, so the surface callback is registered only once; the
            // overlay is rebuilt on every call.
            if (surfaceView == null) {
                if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
                surfaceView = findViewById(R.id.SurfaceView);
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);
            }
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaController = new PlaybackOverlay(this);
                mediaController.setMediaPlayer(this);
                mediaController.setAnchorView(findViewById(R.id.videoSurfaceContainer));
                mediaController.setEnabled(true);
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(final MediaPlayer mp, int percent) {
                    }
                });
            }
        } else if (type == 3) {
            findViewById(R.id.videoSurfaceContainer).setVisibility(View.GONE);
            findViewById(R.id.videoSurfaceContainerExo).setVisibility(View.VISIBLE);

            exoController = new VodBannerDialog(this, AuthManager.mainServerUrl, new VodBannerDialog.BannerCallback() {
            });

            exoHandler = new Handler();

            isPlayingFlag = Boolean.FALSE;
            audioIndex = -1;

            playerView = findViewById(R.id.exoPlayerView);

            trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());

            new DefaultLoadControl();
            final DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
            // Keeps a minimum of 5 s and a maximum of 50 s of buffer, needs 2.5 s to start and 5 s
            // to resume after a stall, and lets the duration targets take precedence over the byte
            // limit.
            builder.setBufferDurationsMs(5000, 50000, 2500, 5000)
                    .setPrioritizeTimeOverSizeThresholds(true);
            final DefaultLoadControl customLoadControl = builder.build();


            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            // Extension decoders, when bundled, are tried before the platform ones.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            long joinTimeoutMs = 5000;
            renderersFactory.setAllowedVideoJoiningTimeMs(joinTimeoutMs);


            exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(customLoadControl)
                    .build();


            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // A stop stores the position and the pause time; a start records the pause
                    // length. Example: paused at 100000 ms and resumed at 130000 ms gives
                    // pauseDuration 30000.
                    isPlayingFlag = isPlaying;
                    if (!isPlayingFlag) {
                        session.pausedPosition = getCurrentPosition();
                        AuthManager.pausedAt = elapsedRealtime();
                    } else {
                        AuthManager.resumedAt = elapsedRealtime();
                        AuthManager.pauseDuration = AuthManager.resumedAt - AuthManager.pausedAt;
                    }
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Reaching the end closes the screen, as onCompletion does for MediaPlayer.
                    if (state == Player.STATE_READY) {

                    } else if (state == Player.STATE_ENDED) {
                        finish();
                    }
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    // On the first frame the loading views go away, and the rewind hint shows
                    // until it has been dismissed once.
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    if (!AuthManager.prefs.getBoolean("jump_hint_shown", false))
                        findViewById(R.id.layoutRewindHint).setVisibility(View.VISIBLE);

                    // audioIndex below zero means no audio choice has been made for this stream.
                    // The audio groups of the mapped track info are collected as (group index,
                    // language) pairs. With two or more, a dialog asks and playback pauses; with
                    // one or none, only the resume seek is applied.
                    if (audioIndex < 0) {  // needs audio track selection
                        ArrayList<Pair<String, String>> audioTracks = new ArrayList<>();
                        audioTracks.clear();

                        MappingTrackSelector.MappedTrackInfo trackInfo = Assertions.checkNotNull(trackSelector.getCurrentMappedTrackInfo());
                        TrackGroupArray trackGroups = trackInfo == null
                                ? null
                                : trackInfo.getTrackGroups(C.TRACK_TYPE_AUDIO);
                        if (trackGroups != null && trackGroups.length > 0)
                            for (int k = 0; k < trackGroups.length; k++) {
                                String language = trackGroups.get(k).getFormat(0).language;
                                audioTracks.add(new Pair<String, String>(k + "", language));
                            }
                        // Fills the option rows with row 0 selected before any choice is made.
                        listAudioOptions(0);
                        if (audioTracks.size() > 1) {
                            String[] audioTrackTitles = new String[audioTracks.size()];
                            for (int i = 0; i < audioTracks.size(); i++) {
                                // Titles come from session.languageNames, falling back to the raw
                                // language code.
                                audioTrackTitles[i] = session.languageNames.get(audioTracks.get(i).second);
                                if (audioTrackTitles[i] == null) audioTrackTitles[i] = audioTracks.get(i).second;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this, R.style.MyAlertDialog);
                            builder.setCancelable(false);
                            TextView titleView = new TextView(getApplicationContext());
                            titleView.setPadding(30, 30, 20, 30);
                            titleView.setTextSize(20);
                            titleView.setText(getString(R.string.alt_audio_select));
                            titleView.setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.default_text_dark));

                            builder.setCustomTitle(titleView)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                        }
                                    });

                            selectedAudio = 0;

                            builder
                                    .setSingleChoiceItems(audioTrackTitles, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            selectedAudio = which;
                                        }
                                    })
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Ok stores the chosen group, refreshes the option
                                            // rows, applies a pending resume seek, sets the
                                            // preferred audio language to that group's language
                                            // and resumes playback.
                                            audioIndex = Integer.parseInt(audioTracks.get(selectedAudio).first);
                                            audioTrackIndex = audioIndex;
                                            listAudioOptions(selectedAudio);
                                            if (resumeSeekMs > 0) {
                                                exoPlayer.seekTo(resumeSeekMs);
                                                resumeSeekMs = -1;
                                            }

                                            trackSelector.setParameters(
                                                    trackSelector.getParameters()
                                                            .buildUpon()
                                                            .setPreferredAudioLanguage(audioTracks.get(selectedAudio).second)
                                            );
                                            exoPlayer.play();
                                            hintHandler.removeCallbacks(hideOverlayRunnable);
                                            hintHandler.postDelayed(hideOverlayRunnable, 100);
                                            progressHandler.removeCallbacks(progressRunnable);
                                            progressHandler.postDelayed(progressRunnable, 5000);
                                        }
                                    });


                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            alertDialog.getWindow().setDimAmount(0.0f);
                            alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.default_text_dark));
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(PlayActivity.this, R.color.default_text_dark));
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        v.setBackgroundResource(R.drawable.white_rectangle_selector);
                                    } else {
                                        v.setBackgroundResource(R.drawable.button_border);
                                    }
                                }
                            });
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        v.setBackgroundResource(R.drawable.white_rectangle_selector);
                                    } else {
                                        v.setBackgroundResource(R.drawable.button_border);
                                    }
                                }
                            });
                            // Playback waits, paused, behind the dialog; returning skips the hint
                            // and sampling timers, which Ok starts instead.
                            PlayActivity.this.pause();
                            return;
                        } else {
                            // A single audio group needs no question, so the resume seek is
                            // applied straight away.
                            if (resumeSeekMs > 0) {
                                exoPlayer.seekTo(resumeSeekMs);
                                resumeSeekMs = -1;
                            }
                        }

                    } else {
                        if (resumeSeekMs > 0) {
                            exoPlayer.seekTo(resumeSeekMs);
                            resumeSeekMs = -1;
                        }
                    }
                    // Hides the seek labels almost at once and starts position sampling after five
                    // seconds.
                    hintHandler.removeCallbacks(hideOverlayRunnable);
                    hintHandler.postDelayed(hideOverlayRunnable, 100);
                    progressHandler.removeCallbacks(progressRunnable);
                    progressHandler.postDelayed(progressRunnable, 5000);
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    error.getMessage().contains("Source error");
                    // Ends playback as a MediaPlayer error does.
                    setResult(RESULT_OK);
                    finish();
                }
            });
            // Disable the default ExoPlayer controls
            playerView.setUseController(false);

            // Assign the ExoPlayer to the PlayerView
            playerView.setPlayer(exoPlayer);
        }
    }

    /**
     * Bound to the main looper, so the notice is hidden on the UI thread.
     */
    Handler dataModeHandler = new Handler(Looper.getMainLooper());
    /**
     * Hides the mobile-data notice; onDestroy also removes it in case it is still pending.
     */
    Runnable hideDataModeRunnable = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.tvDataMode).setVisibility(View.GONE);
            dataModeHandler.removeCallbacks(hideDataModeRunnable);
        }
    };
}
