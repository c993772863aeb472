/*
 * Downloads stream segments from Base64 torrent metadata through one jlibtorrent session into
 * cacheDir, and keeps one CacheEntry per segment name in the shared entries list, which each
 * lookup and removal method guards with synchronized(entries). The first addStream call, made
 * while session is null and running is false, builds and starts the session, installs an alert
 * listener that updates each task's piece map and the counters in AuthManager, and starts a
 * NetworkMonitorTask on the single-thread taskExecutor. A name not yet listed then gets a
 * TorrentDownloadTask on downloadExecutor, or an entry without a task. The monitor maintains a
 * router port mapping or probes the public address, and sets AuthManager.setIpBlocked; download
 * tasks read that flag to decide whether to restart a torrent once its .done marker appears.
 * removeExpired, removeEntry, clearEntries and shutdown cancel tasks and delete segment files, and
 * shutdown drops the session so the next addStream builds a new one.
 */
package com.valvibex.iptvauth;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Patterns;

import storage.IoHandle;

import portmap.PortMapper;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.PeerInfo;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.PeerConnectAlert;
import com.frostwire.jlibtorrent.alerts.PieceFinishedAlert;
import com.frostwire.jlibtorrent.alerts.PortmapAlert;
import com.frostwire.jlibtorrent.alerts.PortmapLogAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TrackerAnnounceAlert;
import com.frostwire.jlibtorrent.alerts.TrackerReplyAlert;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the session, the segment entries and the two executors; the alert listener and the worker
 * threads reach the shared entries list concurrently, so each access to it goes through
 * synchronized(entries).
 */
public class ApiClient {
    /**
     * Static default that the constructor replaces, so instances always download into the path set
     * there.
     */
    public static String cacheDir = "/data/tmp/iptv/";
    public static String streamUrl = "http://127.0.0.1:8090/index.m3u8";
    /**
     * Set to true only after the session has started in addStream, and back to false in shutdown;
     * needsRefresh answers true for every name while it is false.
     */
    Boolean running = false;
    SessionManager session = null;
    /**
     * One entry per segment name; the alert callback thread, the download workers and callers of
     * the public methods all read it, always under its own lock.
     */
    ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
    AuthManager authManager;
    /**
     * Called by a download task when its torrent finished without being restarted; if setListener
     * was never called, that call throws and the task ends through its outer catch, which still
     * removes the handle.
     */
    private StateListener listener = null;
    NetworkMonitorTask monitorTask;
    /**
     * Runs one TorrentDownloadTask per live entry, and each task keeps its thread until
     * cancelDownload.
     */
    ThreadPoolExecutor downloadExecutor;
    /**
     * Single thread, so a newly submitted monitor only runs after the previous one has returned.
     */
    ThreadPoolExecutor taskExecutor;

    public interface StateListener {
        void onStateChanged();
    }

    /**
     * Name is the segment file path; the torrent path and the .done and .sub marker paths are all
     * derived from it by adding suffixes.
     */
    class CacheEntry {
        long createdAt;
        /**
         * Monotonic deadline in elapsedRealtime milliseconds before which needsRefresh answers
         * false for this name.
         */
        long refreshAfter;
        TorrentDownloadTask task;
        String name = "";
        String torrentPath = "";

        public CacheEntry(String name, TorrentDownloadTask task, long refreshAfter) {
            this.name = name;
            this.torrentPath = name + ".torrent";
            this.createdAt = elapsedMillis();
            this.task = task;
            this.refreshAfter = refreshAfter;
        }

        public TorrentDownloadTask getTask() { return task; }
        public long getCreatedAt() { return createdAt; }
        public String getTorrentPath() { return torrentPath; }
        public String getName() { return name; }
    }

    /**
     * Uses milliseconds since boot, including deep sleep, so createdAt and refreshAfter
     * comparisons are not affected by wall-clock changes.
     */
    private long elapsedMillis()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Loops until cancelled, checking every five minutes that the listen port is reachable from
     * outside, either through PortMapper or by a direct TCP probe, and records the outcome with
     * AuthManager.setIpBlocked; some outcomes end the task early.
     */
    class NetworkMonitorTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {}
        protected void onPostExecute(String result) {}

        @Override
        protected String doInBackground(String... params) {
            try {
                while (!isCancelled()) {
                    // Re-read each pass because the session's listen interface can change between
                    // passes.
                    int port = getListenPort();

                    try {
                        if (PortMapper.isEnabled()) {
                            String publicIp = PortMapper.getExternalIp();
                            // authManager.publicIp takes the router's public IP only when it does not
                            // already hold an IP address.
                            if (!Patterns.IP_ADDRESS.matcher(authManager.publicIp).matches() && Patterns.IP_ADDRESS.matcher(publicIp).matches())
                                authManager.publicIp = publicIp;
                            int addressIndex = 0;
                            // Five slots, but the index stops at 4, so the fifth slot always keeps
                            // its placeholder and any addresses after the fourth non-loopback one
                            // are dropped.
                            String[] localIPs = new String[]{"----", "----", "----", "----", "----"};
                            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                            for (NetworkInterface intf : interfaces) {
                                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                                for (InetAddress addr : addrs) {
                                    if (!addr.isLoopbackAddress()) {
                                        String sAddr = addr.getHostAddress();
                                        if (addressIndex < 4) {
                                            localIPs[addressIndex++] = sAddr;
                                        }
                                    }
                                }
                            }

                            // Each of the three known results ends with the mapping present; any
                            // other result counts as a failure that the else branch handles.
                            int result = PortMapper.checkMapping(port, localIPs);
                            if (result == PortMapper.MAPPING_OK) {
                                // Without fallback the flag is set as soon as the mapping exists;
                                // with fallback the direct probe further down decides it instead.
                                if (!AuthManager.fallbackEnabled) AuthManager.setIpBlocked(true);
                            } else if (result == PortMapper.MAPPING_MISSING) {
                                if (PortMapper.addMapping(port)) {
                                    if (!AuthManager.fallbackEnabled) AuthManager.setIpBlocked(true);
                                    PortMapper.confirmMapping(port);
                                }
                            } else if (result == PortMapper.MAPPING_INVALID) {
                                // An invalid mapping is deleted and reset first, so addMapping
                                // starts from an empty slot for this port.
                                PortMapper.deleteMapping(port);
                                PortMapper.resetMapping(port);
                                if (PortMapper.addMapping(port)) {
                                    if (!AuthManager.fallbackEnabled) AuthManager.setIpBlocked(true);
                                    PortMapper.confirmMapping(port);
                                }
                            } else {
                                // Picks a new bind port, persists it, stops the session and ends
                                // this monitor; the next addStream builds a session listening on
                                // that stored port.
                                AuthManager.bindPort = authManager.resolveBindPort(AuthManager.bindPort);
                                AuthManager.prefsEditor.putInt("bindPort", AuthManager.bindPort);
                                AuthManager.prefsEditor.commit();

                                shutdown();
                                return null;
                            }

                            // Without fallback, a confirmed mapping ends the monitor for good, and
                            // no further check runs until addStream starts a new one; any other
                            // result falls through to the sleep and retries.
                            if (!AuthManager.fallbackEnabled) {
                                result = PortMapper.checkMapping(port, localIPs);
                                if (result == PortMapper.MAPPING_OK) {
                                    return null;
                                }
                            }
                        }

                        // The probe needs a valid public address; with fallback off or no address,
                        // the loop only sleeps and retries.
                        if (AuthManager.fallbackEnabled && Patterns.IP_ADDRESS.matcher(authManager.publicIp).matches()) {
                            Socket socket = new Socket();
                            try {
                                // Connects to this device's own public address on the listen port
                                // with a three-second timeout, so success means the port is
                                // reachable from outside.
                                socket.connect(new InetSocketAddress(authManager.publicIp, getListenPort()), 3000);
                            } catch (Exception e) {
                            } finally {
                                // Checked in finally so the result is recorded whether connect
                                // returned or threw; a connected socket sets the flag and ends the
                                // monitor, otherwise the flag is cleared and the loop continues.
                                if (socket.isConnected()) {
                                    socket.close();
                                    AuthManager.setIpBlocked(true);
                                    return null;
                                }
                                AuthManager.setIpBlocked(false);
                            }
                        }
                    } catch (Exception e1) {
                    }

                    if (isCancelled()) return null;

                    // Five-minute wait; cancel(true) interrupts it, the exception is swallowed and
                    // the loop condition then sees the cancellation.
                    try { Thread.sleep(300000); } catch (InterruptedException e) { }
                }
            } catch (Exception e2) {
            }
            return null;
        }
    }

    /**
     * Adds one torrent to the shared session, waits until it finishes, is cancelled, or finds its
     * .done marker already present, then writes the marker, and keeps its worker thread until
     * cancelDownload.
     */
    class TorrentDownloadTask extends AsyncTask<String, Void, String> {
        String torrentPath;
        String torrentBase64;
        int pieceLength;
        int pieceCount;
        IoHandle ioHandle = null;
        Sha1Hash infoHash;
        /**
         * Fixed at 100 flags, so pieces with index 100 or higher are never recorded; the alert
         * handler checks the length before writing.
         */
        boolean[] pieceDone = new boolean[100];
        /**
         * Cleared by the TORRENT_FINISHED alert or by cancelDownload, while running is cleared
         * only by cancelDownload; the task tells the two cases apart through this pair.
         */
        boolean active = true;
        boolean running = true;
        /**
         * Read by the alert listener on another thread to match alerts to this task by torrent
         * name.
         */
        TorrentHandle torrentHandle = null;

        public TorrentDownloadTask(String torrentPath, String torrentBase64) {
            this.torrentPath = torrentPath;
            this.torrentBase64 = torrentBase64;
            // Default used until the metadata is parsed; getPieceLength returns the same figure
            // when no task is known.
            this.pieceLength = 512 * 1024;
            this.pieceCount = 0;
            this.running = true;

            for (int idx = 0; idx < pieceDone.length; idx++)
                pieceDone[idx] = false;
        }

        protected void onPreExecute() {}
        protected void onPostExecute(String result) {}

        /**
         * Flags the task, deletes its torrent file and interrupts the worker; clearEntries and
         * removeEntry call it while holding the entries lock.
         */
        public void cancelDownload() {
            this.running = false;
            this.active = false;

            if (session != null) {
                releaseResources();
            }
            try {
                File f = new File(torrentPath);
                f.delete();
            } catch (Exception e4) { }
            // The interrupt wakes whichever 300 ms sleep the worker is in, so it sees the
            // cancellation on its next loop check.
            cancel(true);
        }

        public void releaseResources() {
        }

        protected String doInBackground(String... params) {
            if (isCancelled())
                return null;

            if (!running)
                return null;

            boolean isAuth = false;

            try {
                // Strips both suffixes so split parts share a marker with the base name; for
                // example "seg.split0.torrent" becomes "seg.split0" and then "seg", giving the
                // marker "seg.done".
                String torrentPathOld = torrentPath.replace(".torrent", "").replace(".split0", "");

                // A malformed Base64 string or torrent throws here and goes to the outer catch, so
                // the task ends without adding anything.
                TorrentInfo torrentInfo = new TorrentInfo(Base64.decode(torrentBase64, Base64.DEFAULT));
                pieceLength = torrentInfo.pieceLength();
                pieceCount = torrentInfo.numPieces();
                // The task keeps its own hash so it can find the handle later and clear the hash
                // at the end.
                infoHash = torrentInfo.infoHash().clone();
                session.download(torrentInfo, new File(cacheDir));

                // Read once, so a later change of the IP flag does not alter this task's
                // behaviour.
                if (AuthManager.authorized && AuthManager.isIpBlocked())
                    isAuth = true;

                File f = new File(torrentPathOld + ".done");

                // Ends when the finish alert clears active, on cancellation, or early when isAuth
                // is set and the .done marker already exists.
                while (active && running && !isCancelled()) {
                    // The session may not list the torrent yet, so the lookup repeats every pass
                    // while the handle is still null, and all pieces are then given normal
                    // priority.
                    if (torrentHandle == null) {
                        try {
                            torrentHandle = session.find(infoHash);

                            for (int idx = 0; idx < pieceCount; idx++)
                                torrentHandle.piecePriority(idx, Priority.NORMAL);

                        } catch (Exception e3) {
                        }
                    }

                    if (isAuth && f.exists())
                        break;

                    try { Thread.sleep(300); } catch (Exception e2) { }
                }

                // Skipped after cancelDownload, which clears running, so a cancelled task only
                // removes its handle in finally.
                if (running) {
                    // Раздача была перезапущена заново после появления .done-файла
                    boolean restarted = false;

                    try {
                        // Only true when the loop left early because the marker existed before the
                        // torrent finished; the torrent is removed, its .sub file deleted and the
                        // same metadata added again under the same hash.
                        if (isAuth && active && f.exists()) {
                            session.remove(torrentHandle);
                            torrentHandle = null;

                            File fDelete = new File(torrentPath.replace(".torrent", ".sub"));
                            if (fDelete.exists())
                                fDelete.delete();

                            TorrentInfo torrentInfo2 = new TorrentInfo(Base64.decode(torrentBase64, Base64.DEFAULT));
                            session.download(torrentInfo2, new File(cacheDir));
                            torrentHandle = session.find(infoHash);
                            restarted = true;
                        }

                        // The marker lets needsRefresh and the alert counters tell a finished
                        // segment apart from one still downloading.
                        if (!f.exists())
                            f.createNewFile();
                    } catch (Exception e2) { }

                    // Notifies only on a normal finish, because a restarted torrent is still
                    // downloading.
                    if (!active && !restarted) {
                        listener.onStateChanged();
                    }

                    // With the flag cleared, the finished torrent is removed from the session at
                    // once instead of being kept until cancellation.
                    if (!AuthManager.isIpBlocked() && session != null && torrentHandle != null) {
                        elapsedMillis();
                        session.remove(torrentHandle);
                        torrentHandle = null;
                    }

                    // Keeps this worker thread occupied until cancelDownload, so each live entry
                    // holds one executor slot. cancel(true) interrupts the sleep. A restarted
                    // torrent's handle is looked up again until session.find returns it.
                    while (!isCancelled() && running) {
                        if (restarted && torrentHandle == null)
                            torrentHandle = session.find(infoHash);
                        try { Thread.sleep(300); } catch (Exception e2) { }
                    }
                }

            } catch (Exception e) {
            } finally {
                // Runs on every exit from the try, including exceptions, so the torrent never
                // stays in the session after the task ends.
                if (torrentHandle != null) {
                    try {
                        session.remove(torrentHandle);
                        torrentHandle = null;
                    } catch (Exception e2) {
                    }
                }
            }

            // Clears the task's own copy so no stale hash remains once the worker is done.
            if (infoHash != null) {
                infoHash.clear();
                infoHash = null;
            }

            return null;
        }
    }

    public int getListenPort() {
        String interfaces = session.listenInterfaces();
        if(interfaces != null)
        {
            String split[] = interfaces.split(":");
            if(split.length > 1)
            {
                return Integer.parseInt(split[1]);
            }
        }
        return AuthManager.bindPort;
    }

    /**
     * Linear search by exact name; an unknown name or an entry without a task gives the 512 KiB
     * default.
     */
    public int getPieceLength(String name) {
        synchronized (entries) {
            int id = 0;
            while (id < entries.size() && !entries.get(id).getName().equals(name))
                ++id;
            if (id < entries.size() && entries.get(id).getTask() != null) {
                return entries.get(id).getTask().pieceLength;
            }
        }
        return 512 * 1024;
    }

    /**
     * Returns a copy so the caller gets a snapshot while the alert thread keeps writing the live
     * array; an unknown name or an entry without a task gives null.
     */
    public boolean[] getPieceMap(String name) {
        synchronized (entries) {
            int id = 0;
            while (id < entries.size() && !entries.get(id).getName().equals(name))
                ++id;
            if (id < entries.size() && entries.get(id).getTask() != null) {
                return entries.get(id).getTask().pieceDone.clone();
            }
        }
        return null;
    }

    /**
     * Decides by the entry's deadline and its marker age: before refreshAfter false; with a
     * marker, true only when it is older than twice totalTimeout; no marker true; unknown name
     * false. With totalTimeout 60000, a marker 150 s old gives 150000 > 120000, so true.
     */
    public boolean needsRefresh(String name, int fileSize) {
        if(!running) return true;

        synchronized (entries) {
            int id = 0;
            while(id < entries.size() && !entries.get(id).getName().equals(name))
                ++id;
            if(id < entries.size()) {
                if (entries.get(id).refreshAfter > elapsedMillis()) {
                    return false;
                }

                File f = new File(name + ".done");
                if (f.exists()) {
                    // Compares the file's wall-clock modification time with
                    // System.currentTimeMillis, not with the monotonic clock used for
                    // refreshAfter.
                    if (f.lastModified() < (System.currentTimeMillis() - AuthManager.totalTimeout * 2L)) { //Старше двух таймаутов
                        return true;
                    }

                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for every name.
     */
    public boolean canPlay(String name) {
        return true;
    }

    public boolean hasEntry(String name) {
        synchronized (entries) {
            for (int id = 0; id < entries.size(); ++id) {
                if (entries.get(id).getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setListener(StateListener l) {
        listener = l;
    }

    /**
     * Returns true when the name was not listed beforehand; on that path an entry is added unless
     * adding it throws, in which case the exception is swallowed and true is still returned.
     */
    public boolean addStream(String name, int thumbNumber, String torrentBase64) {
        // The session is built only on the first call or after shutdown has set session to null
        // and running to false.
        if(session == null && !running) {
            session = new SessionManager();

            SettingsPack settingsPack = new SettingsPack();
            // Listens on all IPv4 interfaces on the stored bind port.
            settingsPack.listenInterfaces("0.0.0.0:" + AuthManager.bindPort);

            settingsPack.setBoolean(settings_pack.bool_types.validate_https_trackers.swigValue(), false);
            // libtorrent's own UPnP and NAT-PMP are off; the monitor task handles port mapping
            // through PortMapper.
            settingsPack.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
            settingsPack.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
            // Peer encryption is enabled for both incoming and outgoing connections.
            settingsPack.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            settingsPack.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            settingsPack.setInteger(settings_pack.int_types.listen_queue_size.swigValue(), 64);
            settingsPack.setInteger(settings_pack.int_types.send_socket_buffer_size.swigValue(), 512 * 1024);
            settingsPack.setInteger(settings_pack.int_types.recv_socket_buffer_size.swigValue(), 512 * 1024);
            settingsPack.setInteger(settings_pack.int_types.torrent_connect_boost.swigValue(), 10);
            settingsPack.setInteger(settings_pack.int_types.active_downloads.swigValue(), 10);
            settingsPack.setInteger(settings_pack.int_types.active_seeds.swigValue(), 10);
            settingsPack.setInteger(settings_pack.int_types.active_checking.swigValue(), 5);
            settingsPack.setInteger(settings_pack.int_types.connections_limit.swigValue(), 400);
            settingsPack.setInteger(settings_pack.int_types.peer_connect_timeout.swigValue(), 8);
            settingsPack.setInteger(settings_pack.int_types.peer_timeout.swigValue(), 15);
            settingsPack.setInteger(settings_pack.int_types.inactivity_timeout.swigValue(), 15);
            settingsPack.setBoolean(settings_pack.bool_types.enable_incoming_tcp.swigValue(), true);
            settingsPack.setBoolean(settings_pack.bool_types.enable_outgoing_tcp.swigValue(), true);
            settingsPack.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), true);
            settingsPack.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), true);
            // Both directions are capped at 5 MiB per second.
            settingsPack.setInteger(settings_pack.int_types.upload_rate_limit.swigValue(), 5 * 1024 * 1024);
            settingsPack.setInteger(settings_pack.int_types.download_rate_limit.swigValue(), 5 * 1024 * 1024);
            // The number of peers requested from trackers follows AuthManager.maxQueueSize.
            settingsPack.setInteger(settings_pack.int_types.num_want.swigValue(), AuthManager.maxQueueSize);
            settingsPack.setBoolean(settings_pack.bool_types.support_share_mode.swigValue(), false);
            settingsPack.setInteger(settings_pack.int_types.tracker_receive_timeout.swigValue(), 10);
            settingsPack.setInteger(settings_pack.int_types.stop_tracker_timeout.swigValue(), 5);
            settingsPack.setInteger(settings_pack.int_types.min_announce_interval.swigValue(), 5);

            SessionParams sessionParams = new SessionParams(settingsPack);

            // The callback runs on the session's alert thread, concurrently with the public
            // methods, so it takes the entries lock before reading tasks.
            session.addListener(new AlertListener() {
                @Override
                public int[] types() {
                    // Returning null subscribes the listener to every alert type, and the switch
                    // below filters them.
                    return null;
                }

                @Override
                public void alert(Alert<?> alert) {
                    AlertType type = alert.type();

                    switch (type) {
                        case ADD_TORRENT:
                            AddTorrentAlert taAlert = (AddTorrentAlert) alert;
                            // Each added torrent is resumed immediately so it starts downloading.
                            taAlert.handle().resume();
                            break;
                        case PEER_CONNECT: {
                            PeerConnectAlert peerAlert = (PeerConnectAlert) alert;
                        } break;
                        case PIECE_FINISHED: {
                            PieceFinishedAlert pieceAlert = (PieceFinishedAlert) alert;
                            TorrentHandle handle = pieceAlert.handle();
                            int piece = pieceAlert.pieceIndex();
                            String torrentName = "";
                            synchronized (entries) {
                                for (int id = 0; id < entries.size(); ++id) {
                                    // Matches by torrent name, so when two entries carry the same
                                    // name only the first one gets the piece.
                                    if (entries.get(id).getTask() != null && entries.get(id).getTask().torrentHandle != null && entries.get(id).getTask().torrentHandle.torrentFile() != null && handle.torrentFile().name().equals(entries.get(id).getTask().torrentHandle.torrentFile().name())) {
                                        if (piece < entries.get(id).getTask().pieceDone.length) {
                                            entries.get(id).getTask().pieceDone[piece] = true;
                                            torrentName = handle.torrentFile().name();
                                        }
                                        break;
                                    }
                                }
                            }

                            try {
                                for (PeerInfo pi : handle.peerInfo()) {
                                    if (pi.totalDownload() > 0) {
                                        String ip = pi.ip();
                                        int portIndex = ip.indexOf(':');
                                        if (portIndex > 0) {
                                            if (portIndex >= 0) ip = ip.substring(0, portIndex);
                                            // Only peers that already sent data and are in the
                                            // whitelist or mapped hosts are marked active.
                                            boolean isWhiteListed = authManager.whitelist.contains(ip) || MyApplicationMain.isHostMapped(ip);
                                            if (isWhiteListed)
                                                authManager.whitelist.markActive(ip);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // Counts pieces only for segments without a marker; when no entry
                            // matched, torrentName is empty and the check looks at a file named
                            // .done directly in cacheDir.
                            File f = new File(cacheDir + "/" + torrentName + ".done");
                            if (!f.exists())
                                ++AuthManager.piecesDownloaded;
                        } break;
                        // Clears active on the matching task so its wait loop ends and it writes
                        // the marker.
                        case TORRENT_FINISHED: {
                            TorrentFinishedAlert finishAlert = (TorrentFinishedAlert) alert;
                            TorrentHandle handle = finishAlert.handle();
                            synchronized (entries) {
                                for (int id = 0; id < entries.size(); ++id) {
                                    if (entries.get(id).getTask() != null && entries.get(id).getTask().torrentHandle != null && entries.get(id).getTask().torrentHandle.torrentFile() != null && handle.torrentFile().name().equals(entries.get(id).getTask().torrentHandle.torrentFile().name())) {
                                        // Marker path from torrentPath, "seg.torrent" giving
                                        // "seg.done"; unlike the task, this keeps a ".split0"
                                        // suffix.
                                        File f = new File(entries.get(id).getTask().torrentPath.replace(".torrent", "") + ".done");
                                        if (!f.exists())
                                            ++AuthManager.torrentsFinished;
                                        entries.get(id).getTask().active = false;
                                        break;
                                    }
                                }
                            }
                        } break;
                        case TRACKER_ANNOUNCE: {
                            TrackerAnnounceAlert trAlert = (TrackerAnnounceAlert) alert;
                            // Stores the tracker count of the torrent that announced last.
                            AuthManager.trackerCount = trAlert.handle().trackers().size();

                        } break;
                        case TRACKER_REPLY: {
                            TrackerReplyAlert trReplyAlert = (TrackerReplyAlert) alert;
                            AuthManager.trackerPeers = trReplyAlert.numPeers();
                            ++AuthManager.trackerReplies;
                        } break;
                        case PORTMAP: {
                            PortmapAlert portmapAlert = (PortmapAlert) alert;
                        } break;
                        case PORTMAP_LOG: {
                            PortmapLogAlert portmapLogAlert = (PortmapLogAlert) alert;
                        } break;
                        default:
                            break;
                    }
                }
            });

            // The listen interface is set again after start, then DHT peer discovery begins.
            session.start(sessionParams);
            session.listenInterfaces("0.0.0.0:" + AuthManager.bindPort);
            session.startDht();

            running = true;

            // A previous monitor is cancelled and purged from the queue so the single thread runs
            // only the new one.
            if(monitorTask != null)
                monitorTask.cancel(true);
            taskExecutor.purge();
            monitorTask = new NetworkMonitorTask();
            monitorTask.executeOnExecutor(taskExecutor);
        }
        boolean ret = false;
        synchronized (entries) {
            int id = 0;
            while (id < entries.size() && !entries.get(id).getName().equals(name))
                ++id;
            // True only when the scan reached the end without finding the name.
            ret = (id == entries.size());
        }
        if(ret) {
            TorrentDownloadTask task;
            String torrentPath = name + ".torrent";

            // Задержка берётся из таблицы по номеру (последняя при выходе за границы) и масштабируется коэффициентом / 10000
            double scale = AuthManager.delayFactor / 10000.0;
            long retryDelay;

            // Split parts always wait 1000 ms. Other streams use retryBackoffs indexed by
            // thumbNumber; an out-of-range index uses the last element. For example, delayFactor
            // 5000 gives a scale of 0.5, and a table value of 4000 becomes 2000 ms.
            if (name.contains(".split")) {
                retryDelay = 1000;
            } else {
                int idx = (thumbNumber >= 0 && thumbNumber < AuthManager.retryBackoffs.length)
                    ? thumbNumber : AuthManager.retryBackoffs.length - 1;
                retryDelay = (long)(AuthManager.retryBackoffs[idx] * scale);
            }

            try {
                // A task starts only when fewer than 25 downloads are active and metadata is
                // present; otherwise the entry is listed without a task, so hasEntry answers true
                // and needsRefresh waits for its deadline.
                if (downloadExecutor.getActiveCount() < 25 && !torrentBase64.startsWith("no torrent") && !torrentBase64.equals("") ) {
                    // The old segment file and its marker are deleted first, so a marker from an
                    // earlier download cannot end the new task early.
                    File f = new File(name);
                    f.delete();

                    File doneFile = new File(name + ".done");
                    doneFile.delete();

                    task = new TorrentDownloadTask(torrentPath, torrentBase64);
                    task.executeOnExecutor(downloadExecutor);
                    synchronized (entries) {
                        // The entry is added after the task is queued, so the first alerts for it
                        // can arrive before the entry exists.
                        entries.add(new CacheEntry(name, task, elapsedMillis() + retryDelay));
                    }
                } else {
                    synchronized (entries) {
                        entries.add(new CacheEntry(name, null, elapsedMillis() + retryDelay));
                    }
                }
            } catch (Exception e1) {
            }
        }
        return ret;
    }

    /**
     * Cancels all tasks before stopping the session, because cancelDownload checks that the
     * session still exists.
     */
    public void shutdown() {
        clearEntries();

        if (session != null && running) {
            running = false;
            // Stops the session and DHT; setting session to null lets the next addStream build a
            // fresh one.
            session.stop();
            session.stopDht();
            session = null;
        }
        if(monitorTask != null)
            monitorTask.cancel(true);
        taskExecutor.purge();
    }

    /**
     * Cancels every task under the lock, then empties the list and purges cancelled tasks still
     * waiting in the download queue.
     */
    public void clearEntries() {
        synchronized (entries){
            for (int id = 0; id < entries.size(); ++id) {
                if (entries.get(id).getTask() != null)
                    entries.get(id).getTask().cancelDownload();
            }
            entries.clear();
            downloadExecutor.purge();
        }
    }

    /**
     * An entry expires once createdAt plus totalTimeout is below now; with totalTimeout 60000 and
     * createdAt 1000, it expires when now passes 61000.
     */
    public void removeExpired() {
        synchronized (entries) {
            while (true) {
                int expiredIndex = 0;
                // Expiry uses createdAt plus totalTimeout. The scan restarts from
                // index 0 after each removal because indices shift.
                while(expiredIndex < entries.size() && entries.get(expiredIndex).getCreatedAt() + AuthManager.totalTimeout >= elapsedMillis())
                    ++expiredIndex;
                if(expiredIndex == entries.size())
                    break;
                if (entries.get(expiredIndex).getTask() != null) {
                    entries.get(expiredIndex).getTask().cancelDownload();
                    downloadExecutor.purge();
                }
                // Deletes the segment, torrent, .done and .sub files; any failure is swallowed and
                // the entry is still removed.
                try {
                    File f = new File(entries.get(expiredIndex).getName());
                    if (f.exists())
                        f.delete();
                    File torrentFile = new File(entries.get(expiredIndex).getTorrentPath());
                    if (torrentFile.exists())
                        torrentFile.delete();
                    File doneFile = new File(entries.get(expiredIndex).getName() + ".done");
                    if (doneFile.exists())
                        doneFile.delete();
                    File subFile = new File(entries.get(expiredIndex).getName() + ".sub");
                    if (subFile.exists())
                        subFile.delete();
                } catch (Exception e) {
                }
                entries.remove(expiredIndex);
            }
        }
    }

    /**
     * Keyed by torrent path, which is the segment name plus ".torrent"; an unknown path changes
     * nothing.
     */
    public void removeEntry(String torrentPath) {
        synchronized (entries) {
            int id = 0;
            while (id < entries.size() && !entries.get(id).getTorrentPath().equals(torrentPath))
                ++id;
            if (id != entries.size()) {
                if (entries.get(id).getTask() != null) {
                    entries.get(id).getTask().cancelDownload();
                    downloadExecutor.purge();
                }
                try {
                    File f = new File(entries.get(id).getName());
                    if (f.exists())
                        f.delete();
                    File torrentFile = new File(entries.get(id).getTorrentPath());
                    if (torrentFile.exists())
                        torrentFile.delete();
                    File doneFile = new File(entries.get(id).getName() + ".done");
                    if (doneFile.exists())
                        doneFile.delete();
                    File subFile = new File(entries.get(id).getName() + ".sub");
                    if (subFile.exists())
                        subFile.delete();
                } catch (Exception e) {
                }
                entries.remove(id);
            }
        }
    }

    /**
     * Replaces the static cache and stream defaults, creates the cache folder and builds both
     * executors before any stream is added.
     */
    public ApiClient() {
        try {
            cacheDir = "/data/data/com.valvibex.iptvauth/myiptv/";
            streamUrl = "http://127.0.0.1:8092/index.m3u8";

            File f = new File(cacheDir);
            if (!f.exists())
            {
                f.mkdirs();
            }
        } catch (Exception e2) {
        }

        // Taken from the application object, so that object must exist before this client is
        // built.
        authManager = MyApplicationMain.getIptvAuth();

        // With 25 core threads, a queue of 30 and a ceiling of 30, up to 25 tasks start at once,
        // the next 30 wait, five more get extra threads, and any beyond that are rejected with an
        // exception.
        downloadExecutor = new ThreadPoolExecutor(
                /* размер */25,
                /* потолок */30,
                /* пауза простоя */10,
                TimeUnit.SECONDS,
                /* очередь */new LinkedBlockingQueue<>(30),
                /* фабрика */new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Priority 7, above the normal 5, so download workers are favoured over default
                // threads.
                t.setPriority(7);
                return t;
            }
        });
        // Lets even core threads end after 10 idle seconds, so an empty pool holds no threads.
        downloadExecutor.allowCoreThreadTimeOut(true);

        // Монитор порта/IP в отдельном едином потоке
        taskExecutor = new ThreadPoolExecutor(
                /* размер */1,
                /* потолок */1,
                /* пауза простоя */10,
                TimeUnit.SECONDS,
                /* очередь */new LinkedBlockingQueue<>(),
                /* фабрика */new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        });
    }
}
