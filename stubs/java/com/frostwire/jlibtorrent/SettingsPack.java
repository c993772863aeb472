/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): session settings,
 * kept by key (swig.settings_pack values). The stand-in engine stores them and applies only the
 * listen interfaces.
 */
package com.frostwire.jlibtorrent;

import java.util.HashMap;
import java.util.Map;

public final class SettingsPack {
	private final Map<Integer, Boolean> bools = new HashMap<>();
	private final Map<Integer, Integer> ints = new HashMap<>();
	private String listenInterfaces;

	public SettingsPack setBoolean(int name, boolean value) {
		bools.put(name, value);
		return this;
	}

	public SettingsPack setInteger(int name, int value) {
		ints.put(name, value);
		return this;
	}

	public SettingsPack listenInterfaces(String value) {
		listenInterfaces = value;
		return this;
	}

	String listenInterfaces() {
		return listenInterfaces;
	}
}
