/*
 * Formats a byte count with binary prefixes; for example, 1536 gives exponent 1 and prints 1.50
 * KiB.
 */
package com.jalriro.util;

import java.util.Locale;

public class FileSize {
	public static String humanReadableByteCount(long bytes) {
		if(bytes < 1024) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		String pre = "KMGTPE".charAt(exp-1) + "i";
		return String.format(Locale.getDefault(), "%.2f %sB", bytes / Math.pow(1024, exp), pre);
	}
}
