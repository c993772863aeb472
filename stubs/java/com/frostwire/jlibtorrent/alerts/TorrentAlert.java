/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): base of the alerts
 * about one torrent, holding its handle.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentAlert<T> extends AbstractAlert<T> {
	private final TorrentHandle handle;

	TorrentAlert(AlertType type, TorrentHandle handle) {
		super(type);
		this.handle = handle;
	}

	public TorrentHandle handle() {
		return handle;
	}
}
