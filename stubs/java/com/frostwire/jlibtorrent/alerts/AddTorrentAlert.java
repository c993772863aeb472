/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a torrent was
 * added to the session.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class AddTorrentAlert extends TorrentAlert<Void> {
	public AddTorrentAlert(TorrentHandle handle) {
		super(AlertType.ADD_TORRENT, handle);
	}
}
