/*
 * PIN callback used from API 21. On success it clears the resume system property and plays the row
 * stored by PlayButtonListener, with the subtitle string captured at click time. A failed PIN
 * leaves both the property and playback untouched.
 */
package com.valvibex.vodauth;

class ResumeDialogCallback implements PinDialog.PinResultListener
	{
		final PlayButtonListener playListener;
		final String srt;

		ResumeDialogCallback(PlayButtonListener playListener, String srt) {
			this.playListener = playListener;
			this.srt = srt;
		}

		@Override
		public void onSuccess() {
			// reset the resume flag here...
			PropertyStore.setProperty("sys.athomics.vod.resume", "false");

			playListener.showListener.outer.mainActivity.playMovie(0, "", playListener.showListener.url, "", playListener.showListener.url2, playListener.showListener.outer.movieId, playListener.showListener.outer.movieName, playListener.showListener.outer.genre, 0, playListener.showListener.outer.resume, srt, playListener.showListener.outer.urlMapKey);
		}

		@Override
		public void onFailed(int errorCode) {
		}
	}
