/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): the session, a
 * plain engine without network. download() adds a TorrentHandle and then, on a background thread,
 * reports to every listener ADD_TORRENT, one PIECE_FINISHED per piece and TORRENT_FINISHED. Pieces
 * are reported once the handle was resumed and the app, which holds it by then, set its piece
 * priorities (waiting at most START_WAIT_MILLIS), and CONNECT_MILLIS later, as a real engine's
 * first piece comes over the network; each piece is first written, zero-filled, into
 * saveDir/<torrent name> (best effort: a file that cannot be written does not stop the alerts). Alerts are delivered one at a
 * time, as from the single alert thread of the real engine; a removed handle or a stopped session
 * stops its reports.
 */
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.PieceFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
	static final long START_WAIT_MILLIS = 10000;
	static final long CONNECT_MILLIS = 500;

	private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, TorrentHandle> torrents = new HashMap<>();
	private final Object alertLock = new Object();
	private volatile boolean running;
	private volatile String listenInterfaces;

	public SessionManager() {
	}

	public void addListener(AlertListener listener) {
		listeners.add(listener);
	}

	public void start(SessionParams params) {
		if (params != null && params.settings() != null && params.settings().listenInterfaces() != null)
			listenInterfaces = params.settings().listenInterfaces();
		running = true;
	}

	public void stop() {
		running = false;
		synchronized (torrents) {
			for (TorrentHandle handle : torrents.values())
				handle.markRemoved();
			torrents.clear();
		}
	}

	public String listenInterfaces() {
		return listenInterfaces;
	}

	public void listenInterfaces(String value) {
		listenInterfaces = value;
	}

	/** No DHT in the stand-in. */
	public void startDht() {
	}

	public void stopDht() {
	}

	public TorrentHandle find(Sha1Hash infoHash) {
		synchronized (torrents) {
			return torrents.get(infoHash.toHex());
		}
	}

	public void remove(TorrentHandle handle) {
		if (handle == null)
			return;
		synchronized (torrents) {
			torrents.values().remove(handle);
		}
		handle.markRemoved();
	}

	/** Does nothing while the session is not started; a torrent already in the session is resumed. */
	public void download(TorrentInfo info, File saveDir) {
		if (!running)
			return;
		final TorrentHandle handle;
		synchronized (torrents) {
			String key = info.infoHash().toHex();
			if (torrents.containsKey(key)) {
				torrents.get(key).resume();
				return;
			}
			handle = new TorrentHandle(info, saveDir);
			torrents.put(key, handle);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				transfer(handle);
			}
		}, "jlibtorrent-stand-in " + info.name());
		thread.setDaemon(true);
		thread.start();
	}

	private void transfer(TorrentHandle handle) {
		TorrentInfo info = handle.torrentFile();
		report(new AddTorrentAlert(handle));
		try {
			if (!handle.awaitStart(START_WAIT_MILLIS))
				return;
			Thread.sleep(CONNECT_MILLIS);
		} catch (InterruptedException e) {
			return;
		}
		RandomAccessFile file = null;
		try {
			handle.saveDir().mkdirs();
			file = new RandomAccessFile(new File(handle.saveDir(), info.name()), "rw");
		} catch (IOException e) {
		}
		byte[] zeros = new byte[Math.min(info.pieceLength(), 1 << 16)];
		boolean complete = true;
		try {
			for (int piece = 0; piece < info.numPieces(); piece++) {
				if (handle.isRemoved() || !running) {
					complete = false;
					break;
				}
				long start = (long) piece * info.pieceLength();
				long end = Math.min(start + info.pieceLength(), info.totalSize());
				try {
					if (file != null) {
						file.seek(start);
						for (long at = start; at < end; at += zeros.length)
							file.write(zeros, 0, (int) Math.min(zeros.length, end - at));
					}
				} catch (IOException e) {
				}
				report(new PieceFinishedAlert(handle, piece));
			}
			if (complete && file != null)
				file.setLength(info.totalSize());
		} catch (IOException e) {
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
			}
		}
		if (complete && !handle.isRemoved() && running)
			report(new TorrentFinishedAlert(handle));
	}

	private void report(Alert<?> alert) {
		synchronized (alertLock) {
			for (AlertListener listener : listeners) {
				try {
					listener.alert(alert);
				} catch (RuntimeException e) {
				}
			}
		}
	}
}
