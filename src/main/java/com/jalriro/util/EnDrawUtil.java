/*
 * Small color, geometry and unit helpers for drawing code. Colors are packed ARGB ints: match and
 * rgb compare or strip the alpha byte, and darken and lighten move HSL lightness while keeping the
 * original alpha. parseRgba reads '#RRGGBBAA' text. The dp/sp helpers convert through the display
 * metrics, then round either as offsets or as sizes.
 */
package com.jalriro.util;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

public class EnDrawUtil {
	/**
	 * Scratch array shared by every darken and lighten call; results hold only when calls don't
	 * overlap across threads.
	 */
	private static final float[] hsl = new float[3];
	private static final int HUE = 0, SAT = 1, LUM = 2;

	/**
	 * Test if two colors match. Fully transparent colors only match other fully
	 * transparent colors; any other colors match if their RGB parts are equal,
	 * regardless of alpha. For example:
	 *
	 *   #00FFFFFF matches #00FF0000
	 *   #00FFFFFF doesn't match #01FFFFFF
	 *   #FFFF1234 doesn't match #FF543210
	 *   #88FFFFFF matches #FFFFFFFF
	 */
	public static boolean match(int a, int b) {
		int alphaA = Color.alpha(a), alphaB = Color.alpha(b);
		if(alphaA == 0 || alphaB == 0) {
			return alphaA == alphaB;
		} else {
			return EnDrawUtil.rgb(a) == EnDrawUtil.rgb(b);
		}
	}

	public static int darken(@ColorInt int color, float amount) {
		ColorUtils.colorToHSL(color, EnDrawUtil.hsl);
		// Lightness is a 0..1 fraction, so 0.5 darkened by 0.2 becomes 0.3, while 0.5 darkened by
		// 0.8 would be -0.3 and is clamped to 0; lighten passes a negative amount and clamps at 1.
		EnDrawUtil.hsl[EnDrawUtil.LUM] -= amount;
		EnDrawUtil.hsl[EnDrawUtil.LUM] = Math.max(0, Math.min(1, EnDrawUtil.hsl[EnDrawUtil.LUM]));
		int newColor = ColorUtils.HSLToColor(EnDrawUtil.hsl);
		// HSLToColor yields an opaque color, so the input's alpha is put back.
		return ColorUtils.setAlphaComponent(newColor, Color.alpha(color));
	}

	public static int lighten(@ColorInt int color, float amount) {
		return EnDrawUtil.darken(color, -amount);
	}

	public static void setRect(RectF target, float x, float y) {
		target.set(x, y, x, y);
	}

	public static void unionRect(RectF target, RectF source) {
		// Growing by both corners through union(x, y) also takes in a source of zero width or
		// height, such as a point set by setRect.
		target.union(source.left, source.top);
		target.union(source.right, source.bottom);
	}

	public static boolean overlap(RectF view, float left, float top, float right, float bottom) {
		return view.intersects(left, top, right, bottom) || view.contains(left, top, right, bottom);
	}

	public static boolean overlap(RectF view, RectF clipRect) {
		return EnDrawUtil.overlap(view, clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
	}

	@Nullable
	@ColorInt
	public static Integer parseRgba(@Nullable String code) {
		if(code == null) return null;
		if(code.length() != 9) return null;
		if(code.charAt(0) != '#') return null;
		try {
			int[] components = new int[4];
			EnDrawUtil.parseComponent(code.substring(1, 3), components, 0);
			EnDrawUtil.parseComponent(code.substring(3, 5), components, 1);
			EnDrawUtil.parseComponent(code.substring(5, 7), components, 2);
			EnDrawUtil.parseComponent(code.substring(7, 9), components, 3);
			// The text keeps alpha last while Color.argb wants it first, so '#FF000080' becomes
			// red at alpha 0x80.
			return Color.argb(components[3], components[0], components[1], components[2]);
		} catch(NumberFormatException e) {
			return null;
		}
	}

	private static void parseComponent(String code, int[] components, int offset) {
		components[offset] = Integer.parseInt(code, 16);
	}

	public static int rgb(int color) {
		return color & 0x00FFFFFF;
	}

	public static float dpToPx(DisplayMetrics metrics, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}

	public static float spToPx(DisplayMetrics metrics, float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
	}

	public static int dpToPxOffset(DisplayMetrics metrics, float dp) {
		return floatToIntOffset(dpToPx(metrics, dp));
	}

	public static int dpToPxSize(DisplayMetrics metrics, float dp) {
		return floatToIntSize(dpToPx(metrics, dp));
	}

	public static int spToPxOffset(DisplayMetrics metrics, float sp) {
		return floatToIntOffset(spToPx(metrics, sp));
	}

	public static int spToPxSize(DisplayMetrics metrics, float sp) {
		return floatToIntSize(spToPx(metrics, sp));
	}

	public static int floatToIntOffset(float value) {
		// Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
		return (int) value;
	}

	public static int floatToIntSize(float value) {
		// Only exactly zero maps to 0; every other value rounds and is raised to at least 1, so
		// 0.3 gives 1, 2.5 gives 3 and -4 gives 1.
		return (value == 0)
			? 0
			: Math.max(1, Math.round(value));
	}

	public static LinearLayout.LayoutParams linearLp(int width, int height, float weight, int gravity) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, weight);
		lp.gravity = gravity;
		return lp;
	}
}
