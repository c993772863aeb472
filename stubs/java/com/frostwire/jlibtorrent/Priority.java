/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): piece priority.
 * Only the value the app sets is present.
 */
package com.frostwire.jlibtorrent;

public enum Priority {
	NORMAL
}
