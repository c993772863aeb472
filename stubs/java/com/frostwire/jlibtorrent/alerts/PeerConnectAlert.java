/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a peer connection
 * was made. The stand-in engine connects to no peers and does not report it.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class PeerConnectAlert extends TorrentAlert<Void> {
	public PeerConnectAlert(TorrentHandle handle) {
		super(AlertType.PEER_CONNECT, handle);
	}
}
