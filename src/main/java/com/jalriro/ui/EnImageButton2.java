/*
 * An ImageButton with an EnButton2.EnButtonDrawable background, colored by a Button2Color and
 * carrying a depressed flag. Padding is kept as two sets per side: the base from setPadding and an
 * adjustment from setPaddingAdjust. A change to either set applies their sum through
 * super.setPadding.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.jalriro.R;

public class EnImageButton2 extends ImageButton implements EnButtonInterface {
	private boolean depressed;

	int paddingLeft = 0;
	int paddingTop = 0;
	int paddingRight = 0;
	int paddingBottom = 0;
	int paddingLeftAdjust = 0;
	int paddingTopAdjust = 0;
	int paddingRightAdjust = 0;
	int paddingBottomAdjust = 0;

	/**
	 * Created once in each constructor and installed as the background; setting the color and
	 * corners and computing padding are passed on to it.
	 */
	final EnButton2.EnButtonDrawable drawable;

	public EnImageButton2(Context context) {
		super(context);
		this.drawable = init();
	}

	public EnImageButton2(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnButton2);
		// In the EnButton2 styleable, index 1 is the depressed flag and index 0 is the color
		// ordinal.
		depressed = a.getBoolean(1, false);
		int color_ix = a.getInt(0, 0);
		a.recycle();

		this.drawable = init();
		// The color is applied only after init, because setColor forwards to the drawable.
		setColor(EnButton2.Button2Color.VALUES[color_ix]);
	}

	private EnButton2.EnButtonDrawable init() {
		EnButton2.EnButtonDrawable d = new EnButton2.EnButtonDrawable(this);
		setBackgroundDrawable(d);
		return d;
	}

	@Override
	public boolean isDepressed() {
		return depressed;
	}

	public void setColor(EnButton2.Button2Color color) {
		drawable.setColor(color);
	}

	void setDepressed(boolean depressed) {
		this.depressed = depressed;
		// The drawable recomputes padding for the new flag, then invalidate schedules a redraw.
		drawable.computePadding();
		invalidate();
	}

	void setCorners(int corners) {
		drawable.setCorners(corners);
	}

	@Override
	public void setPadding(int padding_left, int padding_top, int padding_right, int padding_bottom) {
		paddingLeft = padding_left;
		paddingTop = padding_top;
		paddingRight = padding_right;
		paddingBottom = padding_bottom;
		updatePadding();
	}

	@Override
	public void setPaddingAdjust(int padding_left, int padding_top, int padding_right, int padding_bottom) {
		paddingLeftAdjust = padding_left;
		paddingTopAdjust = padding_top;
		paddingRightAdjust = padding_right;
		paddingBottomAdjust = padding_bottom;
		updatePadding();
	}

	/**
	 * Each side gets its base plus its adjustment; for example, left 8 with adjustment -2 applies
	 * 6.
	 */
	private void updatePadding() {
		super.setPadding(
				paddingLeft + paddingLeftAdjust,
				paddingTop + paddingTopAdjust,
				paddingRight + paddingRightAdjust,
				paddingBottom + paddingBottomAdjust);
	}
}
