package com.valvibex.iptvauth;

import org.chromium.net.RequestFinishedInfo;

import java.util.concurrent.Executor;

import app.channels.NetworkStats;

/**
 * Feeds the figures of each finished Cronet request into NetworkStats, and hands the request on to
 * the next listener when one is given.
 */
public class RequestMetricsListener extends RequestFinishedInfo.Listener {
	private final NetworkStats stats;
	private final RequestFinishedInfo.Listener next;
	private final boolean enabled;

	/**
	 * The executor runs the onRequestFinished callbacks of this listener.
	 */
	public RequestMetricsListener(Executor executor, NetworkStats stats, RequestFinishedInfo.Listener next, boolean enabled) {
		super(executor);
		this.stats = stats;
		this.next = next;
		this.enabled = enabled;
	}

	@Override
	public void onRequestFinished(RequestFinishedInfo requestInfo) {
		RequestFinishedInfo.Metrics metrics = requestInfo.getMetrics();
		// Requests with no metrics or no total time are not recorded. A missing received byte
		// count is recorded as 0.
		if (enabled && metrics != null && metrics.getTotalTimeMs() != null) {
			long received = metrics.getReceivedByteCount() != null ? metrics.getReceivedByteCount() : 0;
			stats.record(System.currentTimeMillis(), received, metrics.getTotalTimeMs());
		}
		// The next listener gets every finished request, even when recording is off or was
		// skipped.
		if (next != null) {
			next.onRequestFinished(requestInfo);
		}
	}
}
