/*
 * Stand-in for jlibtorrent (the served jar has no native library for this host): a 20-byte SHA-1
 * value such as a torrent's info hash.
 */
package com.frostwire.jlibtorrent;

import java.util.Arrays;

public final class Sha1Hash {
	private final byte[] bytes;

	public Sha1Hash(byte[] bytes) {
		if (bytes == null || bytes.length != 20)
			throw new IllegalArgumentException("a SHA-1 hash has 20 bytes");
		this.bytes = bytes.clone();
	}

	public void clear() {
		Arrays.fill(bytes, (byte) 0);
	}

	public String toHex() {
		StringBuilder sb = new StringBuilder(40);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return sb.toString();
	}

	@Override
	public Sha1Hash clone() {
		return new Sha1Hash(bytes);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return toHex();
	}
}
