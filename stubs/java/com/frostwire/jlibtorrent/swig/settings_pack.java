/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): the names of the
 * session settings the app sets, as keys for SettingsPack.setBoolean / setInteger. The key values
 * are the stand-in's own (boolean settings from 0x8000, integer settings from 0x4000, as libtorrent
 * groups them), not libtorrent's. validate_https_trackers is absent in jlibtorrent 1.2.0.18 but is
 * set by the app, so it is present here.
 */
package com.frostwire.jlibtorrent.swig;

public class settings_pack {
	/** Boolean settings. */
	public static final class bool_types {
		public static final bool_types validate_https_trackers = new bool_types(0x8000 + 0);
		public static final bool_types enable_upnp = new bool_types(0x8000 + 1);
		public static final bool_types enable_natpmp = new bool_types(0x8000 + 2);
		public static final bool_types enable_incoming_tcp = new bool_types(0x8000 + 3);
		public static final bool_types enable_outgoing_tcp = new bool_types(0x8000 + 4);
		public static final bool_types enable_incoming_utp = new bool_types(0x8000 + 5);
		public static final bool_types enable_outgoing_utp = new bool_types(0x8000 + 6);
		public static final bool_types support_share_mode = new bool_types(0x8000 + 7);

		private final int value;

		private bool_types(int value) {
			this.value = value;
		}

		public final int swigValue() {
			return value;
		}
	}

	/** Integer settings. */
	public static final class int_types {
		public static final int_types in_enc_policy = new int_types(0x4000 + 0);
		public static final int_types out_enc_policy = new int_types(0x4000 + 1);
		public static final int_types listen_queue_size = new int_types(0x4000 + 2);
		public static final int_types send_socket_buffer_size = new int_types(0x4000 + 3);
		public static final int_types recv_socket_buffer_size = new int_types(0x4000 + 4);
		public static final int_types torrent_connect_boost = new int_types(0x4000 + 5);
		public static final int_types active_downloads = new int_types(0x4000 + 6);
		public static final int_types active_seeds = new int_types(0x4000 + 7);
		public static final int_types active_checking = new int_types(0x4000 + 8);
		public static final int_types connections_limit = new int_types(0x4000 + 9);
		public static final int_types peer_connect_timeout = new int_types(0x4000 + 10);
		public static final int_types peer_timeout = new int_types(0x4000 + 11);
		public static final int_types inactivity_timeout = new int_types(0x4000 + 12);
		public static final int_types upload_rate_limit = new int_types(0x4000 + 13);
		public static final int_types download_rate_limit = new int_types(0x4000 + 14);
		public static final int_types num_want = new int_types(0x4000 + 15);
		public static final int_types tracker_receive_timeout = new int_types(0x4000 + 16);
		public static final int_types stop_tracker_timeout = new int_types(0x4000 + 17);
		public static final int_types min_announce_interval = new int_types(0x4000 + 18);

		private final int value;

		private int_types(int value) {
			this.value = value;
		}

		public final int swigValue() {
			return value;
		}
	}

	/** Values of in_enc_policy / out_enc_policy. */
	public static final class enc_policy {
		public static final enc_policy pe_enabled = new enc_policy(1);

		private final int value;

		private enc_policy(int value) {
			this.value = value;
		}

		public final int swigValue() {
			return value;
		}
	}
}
