/*
 * PIN callback used below API 21. On acceptance it clears the resume system property and plays the
 * url and url2 stored by the clicked row, with the subtitle string chosen at click time. A
 * rejected PIN does nothing.
 */
package com.valvibex.vodauth;

import app.dialog.CheckPinDialog;

class LegacyResumeDialogCallback implements CheckPinDialog.PinListener
	{
		final PlayButtonListener playListener;
		final String srt;

		LegacyResumeDialogCallback(PlayButtonListener playListener, String srt) {
			this.playListener = playListener;
			this.srt = srt;
		}

		@Override
		public void onAccepted() {
			// reset the resume flag here...
			PropertyStore.setProperty("sys.athomics.vod.resume", "false");

			playListener.showListener.outer.mainActivity.playMovie(0, "", playListener.showListener.url, "", playListener.showListener.url2, playListener.showListener.outer.movieId, playListener.showListener.outer.movieName, playListener.showListener.outer.genre, 0, playListener.showListener.outer.resume, srt, playListener.showListener.outer.urlMapKey);
		}

		@Override
		public void onRejected(int errorCode) {
		}
	}
