/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): the settings a
 * SessionManager is started with.
 */
package com.frostwire.jlibtorrent;

public class SessionParams {
	private final SettingsPack settings;

	public SessionParams(SettingsPack settings) {
		this.settings = settings;
	}

	SettingsPack settings() {
		return settings;
	}
}
