/*
 * Feeds the platform media player from a local file whose downloaded ranges the PlayActivity's
 * localBuffer tracks. readAt serves a range straight from the file once localBuffer reports its
 * start and end offsets as buffered. Otherwise it asks localBuffer to fetch from that position,
 * shows a header progress bar and polls every 200 ms until the range arrives or stop is called.
 * The context must be a PlayActivity, and close ends any read that is still waiting.
 */
package app.media;

import android.content.Context;
import android.media.MediaDataSource;
import android.view.View;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.PlayActivity;

import java.io.FileInputStream;
import java.io.IOException;

public class PlayerDataSource extends MediaDataSource {
    private long size;
    /**
     * volatile so that a stop from another thread ends the polling loop in a blocked readAt.
     */
    volatile boolean running = true;
    String filePath;
    Context context;
    PlayActivity activity;
    /**
     * Set on the UI thread when the progress bar is shown; while it is true, each buffered read
     * posts a hide.
     */
    boolean progressShown = false;


    public PlayerDataSource(Context context, String path, long length){
        this.context = context;
        this.activity= (PlayActivity) context;
        // The total length reported to the player comes from the caller, not from the file on
        // disk.
        size = length;
        filePath = path;
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public long getSize() {
        return size;
    }

    public void stop(){
        running = false;
    }

    @Override
    public int readAt(long pos, byte[] buffer, int offset, int size) throws IOException {
        // Only the two end offsets are checked: pos 1000 with size 4096 tests offsets 1000 and
        // 5096.
        boolean hasBuffer = activity.localBuffer.isRangeBuffered(pos) && activity.localBuffer.isRangeBuffered(pos+size);
        if(hasBuffer){
            // Data is read into a temporary array and copied to buffer at offset; Math.max makes a
            // -1 read copy nothing.
            byte[] readBuff = new byte[size];
            FileInputStream fis = new FileInputStream(filePath);
            fis.skip(pos);
            int read = fis.read(readBuff, 0, size);
            fis.close();
            System.arraycopy(readBuff, 0 , buffer, offset, Math.max(read, 0));

            if(progressShown){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    }
                });
            }

            // The bytes read, fewer at the end of the file and -1 past it.
            return read;
        }else {
            // Tells the buffer where playback now needs data before waiting for it.
            activity.localBuffer.requestBuffer(pos);
            if(activity.localBuffer.isBuffering()){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        progressShown = true;
                    }
                });
            }
            // wait until the requested range is buffered or the source is stopped
            while (running && !(activity.localBuffer.isRangeBuffered(pos) && activity.localBuffer.isRangeBuffered(pos+size))) {
                try {
                    // Polls every 200 ms; an interrupt is swallowed, and the loop keeps waiting
                    // while running is true.
                    Thread.sleep(200);
                }catch (Exception e){

                }
            }
            // A stopped source has no data to give: the range was never buffered.
            if (!running)
                return -1;

            // The range is now buffered, so it is read the same way as in the first branch.
            byte[] readBuff = new byte[size];
            FileInputStream fis = new FileInputStream(filePath);
            fis.skip(pos);
            int read = fis.read(readBuff, 0, size);
            fis.close();
            System.arraycopy(readBuff, 0 , buffer, offset, Math.max(read, 0));
            // Reports the bytes that the file read returned.
            return read;
        }
    }
}
