/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a port was mapped
 * on the router. The stand-in engine maps no ports and does not report it.
 */
package com.frostwire.jlibtorrent.alerts;

public final class PortmapAlert extends AbstractAlert<Void> {
	public PortmapAlert() {
		super(AlertType.PORTMAP);
	}
}
