/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): the kinds of
 * alert. Only the kinds the app handles are present.
 */
package com.frostwire.jlibtorrent.alerts;

public enum AlertType {
	TORRENT_FINISHED,
	ADD_TORRENT,
	PORTMAP,
	PORTMAP_LOG,
	TRACKER_ANNOUNCE,
	TRACKER_REPLY,
	PIECE_FINISHED,
	PEER_CONNECT
}
