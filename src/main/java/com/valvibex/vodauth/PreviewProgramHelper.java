/*
 * Works with the TV provider's preview programs: pulls a video id out of a "playvideo/<id>" path
 * and deletes this package's preview and watch-next rows.
 */
package com.valvibex.vodauth;

import android.content.Context;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class PreviewProgramHelper {

	static {
		Uri.parse("content://android.media.tv/preview_program");
	}

	/**
	 * Gives the second segment only for exactly two segments starting with "playvideo", so
	 * "/playvideo/42" gives "42"; anything else gives an empty string, never null.
	 */
	static String getPlayVideoId(final Uri data) {
		List<String> segments = data.getPathSegments();
		if (segments.size() != 2 || !TextUtils.equals(segments.get(0), "playvideo")) {
			return new String();
		}
		return segments.get(1);
	}

	static void deletePreviewPrograms(Context context) {
		// Escaped as a quoted SQL literal before being joined into the selection.
		String packageName = DatabaseUtils
				.sqlEscapeString(context.getPackageName());
		int rowsDeleted = context.getContentResolver().delete(TvContract.PreviewPrograms.CONTENT_URI, "package_name=" + packageName, null);
		// Only the preview delete is checked; zero rows is logged, and the watch-next delete runs
		// either way.
		if (rowsDeleted < 1) {
			Log.e("SampleTvProvider", "Delete program failed");
		}

		context.getContentResolver()
				.delete(TvContract.WatchNextPrograms.CONTENT_URI, "package_name=" + packageName, null);
	}

}
