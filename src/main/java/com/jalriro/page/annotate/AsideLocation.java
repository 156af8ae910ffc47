/*
 * Names the two places an aside can sit: the spec key it is read from, and the input tag IDs that
 * hold its kind and its view. Only RIGHT adds a left margin, which separates it from the input.
 */
package com.jalriro.page.annotate;

import android.content.res.Resources;

import com.jalriro.R;

enum AsideLocation {
	LEFT {
		@Override public String getKey() { return "left"; }

		@Override public int getViewTagID() { return R.id.page_annotate_input_aside_left_view; }
		@Override public int getAsideTagID() { return R.id.page_annotate_input_aside_left_spec; }
	},
	RIGHT {
		@Override public String getKey() { return "right"; }

		@Override
		public int getMarginLeft(Resources res) {
			return res.getDimensionPixelSize(R.dimen.skipLarge);
		}

		@Override public int getViewTagID() { return R.id.page_annotate_input_aside_right_view; }
		@Override public int getAsideTagID() { return R.id.page_annotate_input_aside_right_spec; }
	};

	/**
	 * The values are cached once so that loops do not copy the array on every call.
	 */
	public static AsideLocation[] VALUES = AsideLocation.values();

	public abstract String getKey();

	public abstract int getViewTagID();
	public abstract int getAsideTagID();

	public int getMarginLeft(Resources res) { return 0;}
	public int getMarginRight(Resources res) { return 0;}
}
