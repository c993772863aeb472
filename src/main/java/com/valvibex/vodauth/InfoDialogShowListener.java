/*
 * Fills the info dialog each time it is shown. It first hides every source row, then parses the
 * dialog's urlMapKey as a JSON list and shows one row per usable entry. After that it copies the
 * title's metadata, subtitle flags, poster and favourite state into the views. Item i always
 * drives button row i, which lets PlayButtonListener find an entry by the position of the clicked
 * button. It reads and writes the dialog's package fields directly, and the play, focus and
 * download listeners it attaches reach the same dialog through it. InfoLoadTask's onPostExecute
 * refreshes the same metadata views when its load ends.
 */
package com.valvibex.vodauth;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.R;

import json.ParsedList;
import json.ParsedMap;

class InfoDialogShowListener implements DialogInterface.OnShowListener
{
	/**
	 * Set by PlayButtonListener to the button clicked last.
	 */
	Button lastButton;
    /**
     * url and url2 are filled from the clicked row by PlayButtonListener and read later by the PIN
     * callbacks, so they hold the last row clicked.
     */
    String url;
    String url2;
    /**
     * Text of the entry being examined; after onShow it holds the last label read, which may
     * belong to a skipped entry.
     */
    String label;
    final VodInfoDialog outer;

    	InfoDialogShowListener(VodInfoDialog outer) {
    		this.outer = outer;
    	}

        @Override
        public void onShow(DialogInterface dialog)
        {
            Cursor c = null;
            // All rows start hidden, so rows for skipped or absent entries stay out of view; only
            // rows passing the checks below are made visible again.
            for(int i = 0; i < outer.layerIds.length; i++)
                outer.findViewById(outer.layerIds[i]).setVisibility(View.GONE);

            try
            {
                boolean focusSet = false;
                // A failed cast or any other exception here ends the loop silently and keeps the
                // rows already shown.
                outer.items = (ParsedList) outer.jsonParser.parse(outer.urlMapKey);
                for (int i = 0; i < outer.items.size(); i++)
                {
                    // Only as many entries as there are button rows (five) can be shown; later
                    // entries are ignored.
                    if(i >= outer.buttonIds.length)
                        break;

                    ParsedMap pm = (ParsedMap) outer.items.get(i);
                    label = pm.get("text").toString();
                    // An entry is skipped, leaving its row hidden, when its label is empty, when
                    // both url and url2 are empty, or when url2 contains a magnet link marker.
                    if (label.equals(""))
                        continue;

                    if (pm.get("url").toString().equals("") && pm.get("url2").toString().equals(""))
                        continue;

                    if (pm.get("url2").toString().contains("magnet:?xt"))
                        continue;

                    outer.playButtons[i].setText(label);

                    outer.findViewById(outer.layerIds[i]).setVisibility(View.VISIBLE);

                    // Each row gets fresh listener objects on every show, replacing those set by
                    // earlier shows.
                    outer.playButtons[i].setOnFocusChangeListener(new TitleFocusListener(InfoDialogShowListener.this));
                    outer.playButtons[i].setOnClickListener(new PlayButtonListener(InfoDialogShowListener.this));

                    // The download icon appears only for url2 values accepted by
                    // DownloadService.isDownloadable; otherwise it is made INVISIBLE, so it keeps
                    // its space in the row.
                    if (DownloadService.isDownloadable(pm.get("url2").toString()))
                    {
                        outer.downloadButtons[i].setVisibility(View.VISIBLE);
                        outer.downloadButtons[i].setOnClickListener(new DownloadClickListener(InfoDialogShowListener.this, pm));
                        outer.downloadButtons[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                            }
                        });
                    }
                    else
                        outer.downloadButtons[i].setVisibility(View.INVISIBLE);

                    // Focus goes to the play button of the first row shown; if no row is shown, no
                    // focus request is made here.
                    if(!focusSet) {
                        outer.playButtons[i].requestFocus();
                        focusSet = true;
                    }
                }
            }
            catch(Exception ex) {
            }

            outer.titleView.setText(outer.movieName);

            // Each metadata block is hidden when its field is empty; the fields start as empty
            // strings, so these equals calls work before any load.
            if(!"".equals(outer.description)) {
                outer.storyView.setText(outer.description);
                outer.findViewById(R.id.scrollStory).setVisibility(View.VISIBLE);
            }
            else {
                outer.findViewById(R.id.scrollStory).setVisibility(View.INVISIBLE);
            }

            // A rating of "0" counts as no rating, so both "0" and "" hide the star block.
            if(outer.starRating.equals("") || outer.starRating.equals("0")) {
                outer.findViewById(R.id.layoutStar).setVisibility(View.GONE);
            }
            else {
                outer.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                ((TextView) outer.findViewById(R.id.tvStar)).setText(outer.starRating);
            }

            if(outer.releaseDate.equals("")) {
                outer.findViewById(R.id.layoutRelease).setVisibility(View.GONE);
            }
            else {
                outer.findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
                ((TextView) outer.findViewById(R.id.tvRelease)).setText(outer.releaseDate);
            }

            if(outer.genres.equals("")) {
                outer.findViewById(R.id.layoutGenre).setVisibility(View.GONE);
            }
            else {
                outer.findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
                ((TextView) outer.findViewById(R.id.tvGenre)).setText(outer.genres);
            }

            if(!outer.director.equals("")) {
                ((TextView) outer.findViewById(R.id.tvDirector)).setText(outer.director);
                outer.findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
            }
            else {
                outer.findViewById(R.id.layoutDirector).setVisibility(View.GONE);
            }

            if(!outer.actor.equals(""))
            {
                ((TextView) outer.findViewById(R.id.tvActor)).setText(outer.actor);
                outer.findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
            }
            else {
                outer.findViewById(R.id.layoutActor).setVisibility(View.GONE);
            }

            // subtitles may be null; the subtitle block shows only when the string contains "por."
            // or "spa." as plain substrings, so "film.por.srt" shows the Portuguese flag.
            boolean show = false;
            if(outer.subtitles != null)
            {
                if (outer.subtitles.contains("por."))
                {
                    outer.findViewById(R.id.subtitlePor).setVisibility(View.VISIBLE);
                    show = true;
                }
                else
                    outer.findViewById(R.id.subtitlePor).setVisibility(View.GONE);

                if (outer.subtitles.contains("spa."))
                {
                    outer.findViewById(R.id.subtitleSpa).setVisibility(View.VISIBLE);
                    show = true;
                }
                else
                    outer.findViewById(R.id.subtitleSpa).setVisibility(View.GONE);
            }

            if(show)
                outer.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
            else
                outer.findViewById(R.id.subtitle).setVisibility(View.GONE);

            BaseRequestOptions reqOpt = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).dontTransform();
            try
            {
                // Adult titles load their poster from a separate directory keyed by movieId; the
                // memory cache is skipped and no_image appears if loading fails.
                if(outer.isAdult)
                {
                    Glide.with(outer.context)
                            .load("http://vod-update.example/VodAPI/vod_adult/files/"+outer.movieId+"/poster.jpg")
                            .apply(new RequestOptions().error(R.drawable.no_image))
                            .format(DecodeFormat.PREFER_RGB_565)
                            .skipMemoryCache(true)
                            .into(outer.poster);
                }
                else
                {
                    Glide.with(outer.context)
                            .load("http://vod-update.example/VodAPI/files/"+outer.movieId+"/poster.jpg")
                            .apply(new RequestOptions().error(R.drawable.no_image))
                            .format(DecodeFormat.PREFER_RGB_565)
                            .skipMemoryCache(true)
                            .into(outer.poster);
                }
            }
            catch (Exception ex)
            {
            }

            try {
                // movieId is escaped as an SQL string literal before being joined into the query;
                // any matching row marks the title as a favourite, and a failed query leaves
                // isFavorite unchanged.
                c = outer.mainActivity.dbHelper.readableDb.rawQuery("select mid from favmovie where mid=" + DatabaseUtils.sqlEscapeString(outer.movieId), null);
                if(c.getCount() > 0)
                    outer.isFavorite = true;
                else
                    outer.isFavorite = false;
            } catch(Exception e) {
            } finally {
                // The cursor is closed even when the query or the count fails.
                if(c != null)
                    c.close();
            }

            ((ImageView) outer.findViewById(R.id.ivFav)).setImageResource(outer.isFavorite? R.drawable.icon_vod_fav3_s : R.drawable.icon_vod_fav3_n);
        }
    }
