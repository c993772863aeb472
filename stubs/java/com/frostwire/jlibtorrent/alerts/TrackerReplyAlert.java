/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a tracker answered
 * an announce. The stand-in engine has no trackers to contact and does not report it.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TrackerReplyAlert extends TorrentAlert<Void> {
	private final int numPeers;

	public TrackerReplyAlert(TorrentHandle handle, int numPeers) {
		super(AlertType.TRACKER_REPLY, handle);
		this.numPeers = numPeers;
	}

	public int numPeers() {
		return numPeers;
	}
}
