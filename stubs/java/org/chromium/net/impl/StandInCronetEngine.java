/*
 * Stand-in for the Cronet engine (only its API, org.chromium.net:cronet-api, is served): the
 * engine. It holds the QUIC hints it was built with, keeps the
 * request-finished listeners added and removed, and shuts down (a second shutdown throws
 * IllegalStateException, as Cronet's engine does). It runs no requests: the request, stream,
 * connection and net-log members are unsupported.
 */
package org.chromium.net.impl;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.RequestFinishedInfo;
import org.chromium.net.UrlRequest;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@SuppressWarnings("deprecation")
public class StandInCronetEngine extends ExperimentalCronetEngine {
	private final List<String> quicHints;
	private final List<RequestFinishedInfo.Listener> finishedListeners = new ArrayList<>();
	private boolean shutDown;

	StandInCronetEngine(List<String> quicHints) {
		this.quicHints = Collections.unmodifiableList(new ArrayList<>(quicHints));
	}

	/** The QUIC hints, each "host:port:alternatePort". */
	public List<String> getQuicHints() {
		return quicHints;
	}

	public synchronized List<RequestFinishedInfo.Listener> getRequestFinishedListeners() {
		return new ArrayList<>(finishedListeners);
	}

	public synchronized boolean isShutDown() {
		return shutDown;
	}

	@Override
	public synchronized void addRequestFinishedListener(RequestFinishedInfo.Listener listener) {
		finishedListeners.add(listener);
	}

	@Override
	public synchronized void removeRequestFinishedListener(RequestFinishedInfo.Listener listener) {
		finishedListeners.remove(listener);
	}

	@Override
	public synchronized void shutdown() {
		if (shutDown)
			throw new IllegalStateException("Engine is shut down.");
		shutDown = true;
	}

	@Override
	public String getVersionString() {
		// A fixed string, whereas Cronet builds it from the version of the library in use.
		return "Cronet/113.5672.61 (stand-in)";
	}

	@Override
	public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startNetLogToFile(String fileName, boolean logAll) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stopNetLog() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getGlobalMetricsDeltas() {
		throw new UnsupportedOperationException();
	}

	@Override
	public URLConnection openConnection(URL url) {
		throw new UnsupportedOperationException();
	}

	@Override
	public URLStreamHandlerFactory createURLStreamHandlerFactory() {
		throw new UnsupportedOperationException();
	}
}
