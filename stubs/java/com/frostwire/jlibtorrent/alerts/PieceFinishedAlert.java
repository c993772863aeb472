/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): one piece of a
 * torrent is downloaded.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class PieceFinishedAlert extends TorrentAlert<Void> {
	private final int pieceIndex;

	public PieceFinishedAlert(TorrentHandle handle, int pieceIndex) {
		super(AlertType.PIECE_FINISHED, handle);
		this.pieceIndex = pieceIndex;
	}

	public int pieceIndex() {
		return pieceIndex;
	}
}
