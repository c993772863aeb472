/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): base of the
 * alerts, holding the alert's type.
 */
package com.frostwire.jlibtorrent.alerts;

public abstract class AbstractAlert<T> implements Alert<T> {
	private final AlertType type;

	AbstractAlert(AlertType type) {
		this.type = type;
	}

	@Override
	public AlertType type() {
		return type;
	}
}
