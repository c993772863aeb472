/*
 * Buffers a title into <folder>/<mid>/media and switches PlayActivity to it once enough is on
 * disk. startBuffering stops any earlier fetch, resets the counters and starts a background thread
 * that writes the HTTP body into the file from the byte already downloaded. That thread reports
 * per-mille progress to session.bufferSize and calls handOver, which switches playback once: to
 * the file after START_BYTES or the whole length, or to the URL itself when the fetch fails first.
 * requestBuffer later restarts the fetch when the player wants bytes past a stopped download.
 */
package com.valvibex.vodauth;

import com.valvibex.iptvauth.MyApplicationMain;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.media.PlayerDataSource;

/**
 * The local buffer: downloads a title from a slow host into the media folder and has PlayActivity
 * play the growing file through a PlayerDataSource once the first part is in.
 */
public class LocalBuffer {
    /**
     * The hand-over threshold, 4 MiB = 4,194,304 bytes; a shorter file hands over when it is
     * complete.
     */
    static final long START_BYTES = 4 * 1024 * 1024;
    PlayActivity activity;
    String url, mid, title, path;
    volatile boolean running;
    volatile long downloaded, length;
    /**
     * Reset per startBuffering, so playback is switched at most once even when a resumed fetch
     * passes the threshold again.
     */
    boolean handedOver;
    Thread thread;

    public LocalBuffer(PlayActivity activity) {
        this.activity = activity;
    }

    public void startBuffering(String url, String folder, String mid, String title) {
        // Stopping first makes the earlier thread's loop leave on its running check before the
        // fields are reused.
        stop();
        this.url = url;
        this.mid = mid;
        this.title = title;
        File dir = new File(folder, mid);
        dir.mkdirs();
        path = new File(dir, "media").getPath();
        downloaded = 0;
        length = 0;
        handedOver = false;
        download();
    }

    private synchronized void download() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn instanceof HttpsURLConnection)
                        ((HttpsURLConnection) conn).setHostnameVerifier(AuthManager.getHostnameVerifier());
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                    // Resuming: a stop after 4,194,304 bytes asks for "bytes=4194304-".
                    if (downloaded > 0)
                        conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                        throw new Exception("HTTP " + code);
                    // A 200 means the server ignored the Range and sends the whole body, so
                    // writing restarts at the file's start.
                    if (code == HttpURLConnection.HTTP_OK)
                        downloaded = 0;
                    // Only the first response sets the total; a 206 reports just the remaining
                    // bytes, hence the sum.
                    if (length == 0)
                        length = downloaded + conn.getContentLengthLong();
                    InputStream in = conn.getInputStream();
                    RandomAccessFile out = new RandomAccessFile(path, "rw");
                    // Lands a resumed body right after the bytes already written.
                    out.seek(downloaded);
                    byte[] buffer = new byte[65536];
                    int len;
                    while (running && (len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                        downloaded += len;
                        activity.session.bufferSize = getProgress();
                        // Runs for every chunk past the threshold; handedOver makes every call
                        // after the first return at once.
                        if (downloaded >= START_BYTES || downloaded >= length)
                            handOver(false);
                    }
                    out.close();
                    in.close();
                    conn.disconnect();
                } catch (Exception e) {
                    // nothing could be buffered: the title is streamed directly instead
                    if (running)
                        handOver(true);
                }
                running = false;
            }
        });
        thread.start();
    }

    private synchronized void handOver(final boolean failed) {
        if (handedOver)
            return;
        handedOver = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (failed)
                    activity.playUrl(url, mid, title);
                else
                    activity.playFile(new PlayerDataSource(activity, path, length), url, title);
            }
        });
    }

    public boolean isRangeBuffered(long offset) {
        // True for an offset below the downloaded end, or for any offset once the whole length is
        // in.
        return offset < downloaded || (length > 0 && downloaded >= length);
    }

    /** Fetches on from the buffered end when the download has stopped short of the requested offset. */
    public void requestBuffer(long offset) {
        if (!running && !isRangeBuffered(offset))
            download();
    }

    public boolean isBuffering() {
        return running && downloaded < length;
    }

    /** The buffered part in per mille. */
    public long getProgress() {
        // 2,000,000 of 8,000,000 bytes gives 250.
        return length > 0 ? downloaded * 1000 / length : 0;
    }

    public void stop() {
        running = false;
        // The interrupt lets a thread blocked in I/O give up instead of waiting for its next read.
        if (thread != null)
            thread.interrupt();
    }
}
