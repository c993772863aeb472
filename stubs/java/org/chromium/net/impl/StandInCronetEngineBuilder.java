/*
 * Stand-in for the Cronet engine (only its API, org.chromium.net:cronet-api, is served): the engine
 * builder behind CronetEngine.Builder. It accepts enableQuic and enableHttp2, records the QUIC
 * hints and builds a StandInCronetEngine with them; the other options are unsupported.
 */
package org.chromium.net.impl;

import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class StandInCronetEngineBuilder extends ICronetEngineBuilder {
	private final List<String> quicHints = new ArrayList<>();

	/**
	 * enableQuic and enableHttp2 ignore their value here, where Cronet's builder records it.
	 */
	@Override
	public ICronetEngineBuilder enableQuic(boolean value) {
		return this;
	}

	@Override
	public ICronetEngineBuilder enableHttp2(boolean value) {
		return this;
	}

	/** Recorded as "host:port:alternatePort". */
	@Override
	public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
		if (host == null || host.contains("/"))
			throw new IllegalArgumentException("Illegal QUIC Hint Host: " + host);
		quicHints.add(host + ":" + port + ":" + alternatePort);
		return this;
	}

	@Override
	public ExperimentalCronetEngine build() {
		return new StandInCronetEngine(quicHints);
	}

	/**
	 * Throws here, where Cronet's builder accepts this option. The remaining members below also
	 * throw.
	 */
	@Override
	public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean includeSubdomains, Date expirationDate) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICronetEngineBuilder enableSdch(boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICronetEngineBuilder setExperimentalOptions(String options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICronetEngineBuilder setStoragePath(String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICronetEngineBuilder setUserAgent(String userAgent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDefaultUserAgent() {
		throw new UnsupportedOperationException();
	}
}
