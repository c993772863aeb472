/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): one tracker of a
 * torrent, as listed by TorrentHandle.trackers() from the torrent's announce / announce-list.
 */
package com.frostwire.jlibtorrent;

public final class AnnounceEntry {
	private final String url;

	public AnnounceEntry(String url) {
		this.url = url;
	}

	public String url() {
		return url;
	}
}
