package com.jalriro.util;

import androidx.annotation.Nullable;

public final class Equalizer {
	/**
	 * Returns true if the two objects are equal to one another, else false
	 * This implementation is null-safe and therefore safe to call with null parameters.
	 * If a and b are both null, true is returned. If a is null and b is not, false is returned.
	 * Otherwise, returns the return value of a.equals(b)
	 */
	public static boolean equals(@Nullable Object a, @Nullable Object b) {
		if(a == null) {
			return b == null;
		} else {
			// Uses a's equals, so the result may differ from b.equals(a) if the two disagree.
			return a.equals(b);
		}
	}
}
