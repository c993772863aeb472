package com.valvibex.vodauth;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.valvibex.iptvauth.MyApplicationMain;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the streams queued in the voddown table (MainActivity.startDownload) into their file
 * in the media folder, one at a time. The running download's size and bytes so far are the
 * AuthManager's download progress, which the player shows while it plays that file.
 */
public class DownloadService extends Service {
    /**
     * There is a single worker thread, so queued downloads run one after another in start order.
     * The session's download progress and total always belong to the download that is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** A file the service can fetch: a plain http(s) URL, not a live playlist or a magnet link. */
    public static boolean isDownloadable(String url2) {
        return (url2.startsWith("http://") || url2.startsWith("https://")) && !url2.contains(".m3u8");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // stopSelf(startId) stops the service only when this was its latest start, so later queued
        // mids still run.
        final String mid = intent.getStringExtra("mid");
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(mid);
                stopSelf(startId);
            }
        });
        // The service is not restarted if it is killed, and a row left at status 0 is not picked
        // up again here.
        return START_NOT_STICKY;
    }

    /** Fetches the row's url into its path; status 1 marks a finished download. */
    void download(String mid) {
        AuthManager session = MyApplicationMain.getVodAuth();
        String url;
        String path;
        Cursor c = session.readDb.rawQuery("select url, path from voddown where mid=?", new String[] {mid});
        try {
            // If the mid has no voddown row, nothing is downloaded.
            if (!c.moveToFirst())
                return;
            url = c.getString(0);
            path = c.getString(1);
        } finally {
            c.close();
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("User-Agent", AuthManager.getUserAgent());
            session.downloadProgress = 0;
            // This is -1 when the server sends no length. getBufferSize then reports 0 until the
            // row is marked finished.
            session.downloadTotal = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // Counts the bytes written, so after the loop it is the size stored as
                    // totalSize.
                    session.downloadProgress += len;
                }
            }
            // Reached only after the whole stream is written. On any failure the row keeps status
            // 0 and the partial file stays on disk.
            session.writeDb.execSQL("update voddown set totalSize=?, status=1 where mid=?", new Object[] {session.downloadProgress, mid});
        } catch (Exception e) {
        } finally {
            // Runs on success and on failure alike.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
