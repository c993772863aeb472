/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): one connected
 * peer. The stand-in engine connects to no peers, so TorrentHandle.peerInfo() lists none.
 */
package com.frostwire.jlibtorrent;

public class PeerInfo {
	private final String ip;
	private final long totalDownload;

	public PeerInfo(String ip, long totalDownload) {
		this.ip = ip;
		this.totalDownload = totalDownload;
	}

	public long totalDownload() {
		return totalDownload;
	}

	public String ip() {
		return ip;
	}
}
