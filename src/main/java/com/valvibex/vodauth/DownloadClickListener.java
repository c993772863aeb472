/*
 * Starts a download for one source row of the info dialog when its download icon is clicked. The
 * row's url2 and text come from the parsed entry, and all title data comes from the dialog reached
 * through the show listener.
 */
package com.valvibex.vodauth;

import android.view.View;

import json.ParsedMap;

class DownloadClickListener implements View.OnClickListener
    {
        final ParsedMap entry;
        final InfoDialogShowListener showListener;

        DownloadClickListener(InfoDialogShowListener showListener, ParsedMap entry) {
            this.showListener = showListener;
            this.entry = entry;
        }

        @Override
        public void onClick(View view)
        {
            String url2 = entry.get("url2").toString();
            String text = entry.get("text").toString();

            // An empty altName passes the row text and the title name as the second and third
            // arguments, with true. Otherwise it passes the title name and genre, with false.
            if(showListener.outer.altName.equals("")) {
                showListener.outer.mainActivity.startDownload(showListener.outer.movieId,
                        text, showListener.outer.movieName, url2, true,
                        showListener.outer.resume || showListener.outer.isAdult);
            }
            else {
                showListener.outer.mainActivity.startDownload(showListener.outer.movieId, showListener.outer.movieName, showListener.outer.genre, url2, false, showListener.outer.resume || showListener.outer.isAdult);
            }
        }
    }
