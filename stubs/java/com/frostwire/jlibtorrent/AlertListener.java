/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): the listener that
 * SessionManager reports its alerts to. types() is not consulted; every listener gets every alert
 * (the real API's null, which the caller returns).
 */
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

public interface AlertListener {
	int[] types();

	void alert(Alert<?> alert);
}
