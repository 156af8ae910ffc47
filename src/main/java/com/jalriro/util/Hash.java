/*
 * Hex encoding and SHA-256 hashing helpers; sha256 digests the string's default-charset bytes and
 * hex-encodes the result in upper case through bytesToHex.
 */
package com.jalriro.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
	private static final String TAG = "Hash";
	private static final String HASH_SHA256 = "SHA-256";

	public static final char[] LOWER_HEX = "0123456789abcdef".toCharArray();
	public static final char[] UPPER_HEX = "0123456789ABCDEF".toCharArray();

	public static char singleHexChar(int digit) {
		return Hash.UPPER_HEX[digit % 0x10];
	}

	public static String bytesToHex(byte[] bytes, int start, int end, char[] digitMap) {
		int length = end - start;
		char[] out = new char[length * 2];
		for(int i = 0; i < length; i++) {
			// Masking undoes sign extension: byte 0xAB is -85 as a Java byte, becomes 171, and
			// maps to 'A' then 'B' via the high and low nibbles.
			int v = bytes[start + i] & 0xFF;
			out[i * 2] = digitMap[v >>> 4];
			out[i * 2 + 1] = digitMap[v & 0x0F];
		}
		return new String(out);
	}

	public static String bytesToHex(byte[] bytes) {
		return Hash.bytesToHex(bytes, 0, bytes.length, Hash.UPPER_HEX);
	}

	public static String sha256(String input) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(HASH_SHA256);
		} catch(NoSuchAlgorithmException e) {
			Log.e(TAG, "missing sha256 hashing scheme, non conformant java vm?", e);
			// Without SHA-256 this falls back to the decimal String.hashCode, a much shorter
			// value.
			return Integer.toString(input.hashCode());
		}
		messageDigest.update(input.getBytes());
		return Hash.bytesToHex(messageDigest.digest());
	}
}
