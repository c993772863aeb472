package com.valvibex.vodauth;

import android.content.Context;

import com.valvibex.iptvauth.MyApplicationMain;

/**
 * The disk space of the local buffer: release() removes what was buffered once playback ends.
 */
public class CacheHelper {
    Context context;

    public CacheHelper(Context context) {
        this.context = context;
    }

    /**
     * Depends on a side effect of getMediaDirectory(). The path it returns is not used.
     */
    public void release() {
        // getMediaDirectory() clears the folders of the buffered titles
        MyApplicationMain.getVodAuth().getMediaDirectory();
    }
}
