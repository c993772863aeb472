/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): all pieces of a
 * torrent are downloaded.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentFinishedAlert extends TorrentAlert<Void> {
	public TorrentFinishedAlert(TorrentHandle handle) {
		super(AlertType.TORRENT_FINISHED, handle);
	}
}
