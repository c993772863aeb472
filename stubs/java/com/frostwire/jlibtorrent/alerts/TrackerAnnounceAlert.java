/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a tracker was
 * announced to. The stand-in engine has no trackers to contact and does not report it.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TrackerAnnounceAlert extends TorrentAlert<Void> {
	public TrackerAnnounceAlert(TorrentHandle handle) {
		super(AlertType.TRACKER_ANNOUNCE, handle);
	}
}
