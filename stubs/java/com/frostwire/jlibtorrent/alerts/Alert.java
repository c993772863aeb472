/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): an alert reported
 * by the session to its AlertListeners. T names the native alert type in the real API; the stand-in
 * has none and uses Void.
 */
package com.frostwire.jlibtorrent.alerts;

public interface Alert<T> {
	AlertType type();
}
