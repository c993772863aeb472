/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a log line of the
 * port mapping. The stand-in engine maps no ports and does not report it.
 */
package com.frostwire.jlibtorrent.alerts;

public final class PortmapLogAlert extends AbstractAlert<Void> {
	public PortmapLogAlert() {
		super(AlertType.PORTMAP_LOG);
	}
}
