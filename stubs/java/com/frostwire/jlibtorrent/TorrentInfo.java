/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): the metadata of a
 * .torrent file. The bencoded data is decoded for real: name, piece length, piece count (the length
 * of "pieces" / 20), total size ("length", or the sum of the "files" lengths), trackers
 * ("announce", "announce-list") and the info hash, the SHA-1 of the exact bencoded bytes of the
 * "info" dictionary. Bad data throws IllegalArgumentException.
 */
package com.frostwire.jlibtorrent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TorrentInfo {
	private final String name;
	private final int pieceLength;
	private final int numPieces;
	private final long totalSize;
	private final List<String> trackers = new ArrayList<>();
	private final byte[] infoHash;

	/**
	 * Decodes and checks the bencoded bytes in Java, where jlibtorrent hands them to native
	 * libtorrent. Bad data gives IllegalArgumentException with this stub's own messages.
	 */
	public TorrentInfo(byte[] data) {
		if (data == null)
			throw bad("no data");
		Decoder decoder = new Decoder(data);
		Object root = decoder.value(0);
		if (!(root instanceof Map) || decoder.infoStart < 0)
			throw bad("no info dictionary");
		Map<?, ?> torrent = (Map<?, ?>) root;
		Map<?, ?> info = dict(torrent.get("info"), "info");

		name = text(info.get("name"), "name");
		if (name.isEmpty() || name.equals(".") || name.equals("..") || name.matches("(?s).*[/\\\\\\x00].*"))
			throw bad("bad name");
		long length = number(info.get("piece length"), "piece length");
		if (length <= 0 || length > Integer.MAX_VALUE)
			throw bad("bad piece length");
		pieceLength = (int) length;
		byte[] pieces = bytes(info.get("pieces"), "pieces");
		if (pieces.length == 0 || pieces.length % 20 != 0)
			throw bad("bad pieces");
		numPieces = pieces.length / 20;

		long size = 0;
		if (info.get("length") != null) {
			size = number(info.get("length"), "length");
		} else {
			Object files = info.get("files");
			if (!(files instanceof List) || ((List<?>) files).isEmpty())
				throw bad("no length and no files");
			for (Object file : (List<?>) files) {
				long fileLength = number(dict(file, "file").get("length"), "file length");
				if (fileLength < 0)
					throw bad("bad file length");
				size += fileLength;
			}
		}
		if (size < 0 || (size + pieceLength - 1) / pieceLength != numPieces)
			throw bad("piece count does not match the size");
		totalSize = size;

		if (torrent.get("announce") instanceof byte[])
			trackers.add(text(torrent.get("announce"), "announce"));
		if (torrent.get("announce-list") instanceof List) {
			for (Object tier : (List<?>) torrent.get("announce-list")) {
				if (!(tier instanceof List))
					continue;
				for (Object url : (List<?>) tier) {
					if (url instanceof byte[] && !trackers.contains(text(url, "tracker")))
						trackers.add(text(url, "tracker"));
				}
			}
		}

		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(data, decoder.infoStart, decoder.infoEnd - decoder.infoStart);
			infoHash = sha1.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String name() {
		return name;
	}

	public int pieceLength() {
		return pieceLength;
	}

	public int numPieces() {
		return numPieces;
	}

	public Sha1Hash infoHash() {
		return new Sha1Hash(infoHash);
	}

	/**
	 * Package-private in this stub, whereas jlibtorrent's TorrentInfo has a public totalSize().
	 */
	long totalSize() {
		return totalSize;
	}

	/**
	 * Returns the stored list itself, as plain URL strings. jlibtorrent's TorrentInfo instead
	 * gives its trackers as AnnounceEntry objects from its public trackers().
	 */
	List<String> trackerUrls() {
		return trackers;
	}

	private static IllegalArgumentException bad(String what) {
		return new IllegalArgumentException("Can't decode torrent: " + what);
	}

	private static Map<?, ?> dict(Object value, String what) {
		if (!(value instanceof Map))
			throw bad(what + " is not a dictionary");
		return (Map<?, ?>) value;
	}

	private static byte[] bytes(Object value, String what) {
		if (!(value instanceof byte[]))
			throw bad(what + " is not a string");
		return (byte[]) value;
	}

	private static String text(Object value, String what) {
		return new String(bytes(value, what), StandardCharsets.UTF_8);
	}

	private static long number(Object value, String what) {
		if (!(value instanceof Long))
			throw bad(what + " is not an integer");
		return (Long) value;
	}

	/**
	 * Bencode decoder: integers as Long, strings as byte[], lists as List, dictionaries as Map with
	 * String keys. It notes where the top-level "info" value starts and ends. Bytes after the
	 * top-level value are ignored.
	 */
	private static final class Decoder {
		final byte[] data;
		int pos;
		int infoStart = -1;
		int infoEnd = -1;

		Decoder(byte[] data) {
			this.data = data;
		}

		Object value(int depth) {
			if (depth > 100)
				throw bad("nested too deep");
			byte c = at(pos);
			if (c == 'i') {
				pos++;
				return Long.valueOf(digits('e', "-?(0|[1-9][0-9]*)"));
			}
			if (c >= '0' && c <= '9') {
				long length = Long.parseLong(digits(':', "0|[1-9][0-9]*"));
				if (length > data.length - pos)
					throw bad("truncated");
				byte[] s = Arrays.copyOfRange(data, pos, pos + (int) length);
				pos += (int) length;
				return s;
			}
			if (c == 'l') {
				pos++;
				List<Object> list = new ArrayList<>();
				while (at(pos) != 'e')
					list.add(value(depth + 1));
				pos++;
				return list;
			}
			if (c == 'd') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<>();
				while (at(pos) != 'e') {
					if (at(pos) < '0' || at(pos) > '9')
						throw bad("dictionary key is not a string");
					String key = new String((byte[]) value(depth + 1), StandardCharsets.UTF_8);
					int start = pos;
					Object v = value(depth + 1);
					if (depth == 0 && key.equals("info")) {
						infoStart = start;
						infoEnd = pos;
					}
					map.put(key, v);
				}
				pos++;
				return map;
			}
			throw bad("unexpected byte at " + pos);
		}

		private String digits(char end, String pattern) {
			int start = pos;
			while (at(pos) != end) {
				if (pos - start > 20)
					throw bad("number too long");
				pos++;
			}
			String s = new String(data, start, pos - start, StandardCharsets.US_ASCII);
			pos++;
			if (!s.matches(pattern) || s.equals("-0"))
				throw bad("bad number '" + s + "'");
			return s;
		}

		private byte at(int i) {
			if (i >= data.length)
				throw bad("truncated");
			return data[i];
		}
	}
}
