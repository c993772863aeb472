/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a torrent added to
 * a SessionManager. It remembers whether it was resumed, given piece priorities and removed; the
 * stand-in engine reports pieces only once it has been resumed and given priorities.
 */
package com.frostwire.jlibtorrent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TorrentHandle {
	private final TorrentInfo info;
	private final File saveDir;
	private final Priority[] piecePriorities;
	private boolean resumed;
	private boolean prioritized;
	private boolean removed;

	TorrentHandle(TorrentInfo info, File saveDir) {
		this.info = info;
		this.saveDir = saveDir;
		this.piecePriorities = new Priority[info.numPieces()];
	}

	public synchronized void resume() {
		resumed = true;
		notifyAll();
	}

	public synchronized void piecePriority(int index, Priority priority) {
		if (index >= 0 && index < piecePriorities.length)
			piecePriorities[index] = priority;
		prioritized = true;
		notifyAll();
	}

	public TorrentInfo torrentFile() {
		return info;
	}

	public List<PeerInfo> peerInfo() {
		return new ArrayList<>();
	}

	public List<AnnounceEntry> trackers() {
		List<AnnounceEntry> list = new ArrayList<>();
		for (String url : info.trackerUrls())
			list.add(new AnnounceEntry(url));
		return list;
	}

	File saveDir() {
		return saveDir;
	}

	synchronized void markRemoved() {
		removed = true;
		notifyAll();
	}

	synchronized boolean isRemoved() {
		return removed;
	}

	/** Waits up to timeoutMillis until resumed and given priorities (or removed); false once removed. */
	synchronized boolean awaitStart(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!removed && !(resumed && prioritized) && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return !removed;
	}
}
