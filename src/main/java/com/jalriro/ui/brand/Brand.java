package com.jalriro.ui.brand;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.jalriro.build.JalriroProduct;

/**
 * The app's primary and highlight colours. The product's defaults apply from the start; the script
 * may replace them through EventLoop.setBrand. Each new Brand becomes the current one, which the
 * static getters read.
 */
public class Brand {

	private static int primary = JalriroProduct.PRIMARY_COLOR;
	private static int highlight = JalriroProduct.HIGHLIGHT_COLOR;

	public Brand(Context context) {
		this(JalriroProduct.PRIMARY_COLOR, JalriroProduct.HIGHLIGHT_COLOR);
	}

	/**
	 * The colours are in Color.parseColor's form, e.g. "#7F7EB7".
	 */
	public Brand(Context context, String primaryColor, String highlightColor) {
		this(Color.parseColor(primaryColor), Color.parseColor(highlightColor));
	}

	private Brand(int primaryColor, int highlightColor) {
		primary = primaryColor;
		highlight = highlightColor;
	}

	public static int getPrimary() {
		return primary;
	}

	public static int getHighlight() {
		return highlight;
	}

	/**
	 * Tints with the colour: every pixel takes its RGB and keeps its own alpha, scaled by the
	 * colour's alpha. Example: 0x80FF0000 turns an opaque white pixel into 0x80FF0000.
	 */
	public static ColorMatrixColorFilter getFilter(int color) {
		return new ColorMatrixColorFilter(new ColorMatrix(new float[]{
				0, 0, 0, 0, Color.red(color),
				0, 0, 0, 0, Color.green(color),
				0, 0, 0, 0, Color.blue(color),
				0, 0, 0, Color.alpha(color) / 255f, 0
		}));
	}
}
