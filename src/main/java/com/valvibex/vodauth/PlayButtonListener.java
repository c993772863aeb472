/*
 * Handles a click on a source row's play button: it finds the row's entry, stores its url and url2
 * on the show listener, then plays at once or asks for a PIN first. Resumed, non-adult titles need
 * a PIN, through PinDialog from API 21 and CheckPinDialog below it.
 */
package com.valvibex.vodauth;

import android.os.Build;
import android.view.View;
import android.widget.Button;

import app.dialog.CheckPinDialog;
import json.ParsedMap;

class PlayButtonListener implements View.OnClickListener
{
	final InfoDialogShowListener showListener;

	PlayButtonListener(InfoDialogShowListener showListener) {
		this.showListener = showListener;
	}

	@Override
	public void onClick(View v)
	{
		showListener.lastButton = (Button) v;

		int pos;
		// pos is the index of the clicked button's id in buttonIds, which matches the entry's
		// index in items because onShow fills row i from item i.
		for(pos = 0; pos < showListener.outer.buttonIds.length; pos++)
		{
			if(showListener.lastButton.getId() == showListener.outer.buttonIds[pos])
				break;
		}

		ParsedMap pm = (ParsedMap) showListener.outer.items.get(pos);
		showListener.url = pm.get("url").toString();
		showListener.url2 = pm.get("url2").toString();

		// A row's own srt value wins; without one, the dialog's subtitle string is used.
		String srt;
		if(pm.get("srt") != null)
			srt = pm.get("srt").toString();
		else
			srt = showListener.outer.subtitles;

		if(showListener.url.equals("") && showListener.url2.equals(""))
			return;

		if(showListener.outer.resume && !showListener.outer.isAdult)
		{
			if (Build.VERSION.SDK_INT >= 21) {
				PinDialog dlg = new PinDialog(showListener.outer.context)
						.setResultListener(new ResumeDialogCallback(this, srt));
				dlg.show();
			} else {
				CheckPinDialog cpd = new CheckPinDialog(showListener.outer.context)
						.setListener(new LegacyResumeDialogCallback(this, srt));
				cpd.show();
			}
		}
		else
		{
			// reset the resume flag here...
			PropertyStore.setProperty("sys.athomics.vod.resume", "false");

			showListener.outer.mainActivity.playMovie(0, "", showListener.url, "", showListener.url2, showListener.outer.movieId, showListener.outer.movieName, showListener.outer.genre, 0, showListener.outer.resume, srt, showListener.outer.urlMapKey);
		}
	}
}
