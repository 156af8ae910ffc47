/*
 * A LinearLayout styled as a button through EnButton's background helpers, with an optional aspect
 * ratio that sets height from width. The XML constructor reads the EnButton attributes and the
 * first EnAspectLayout attribute. aspect stays null when that attribute is absent, which leaves
 * measuring to LinearLayout.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalriro.R;

public class EnLinearLayoutButton extends LinearLayout {
	private Float aspect;

	public EnLinearLayoutButton(Context context) {
		super(context);
		EnButton.setupBackground(this, this.getResources(), null, 0);
	}

	public EnLinearLayoutButton(Context context, EnButton.ButtonColor buttonColor) {
		super(context);
		EnButton.setupBackground(this, this.getResources(), buttonColor, 0);
	}

	public EnLinearLayoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		EnButton.setupFromAttributes(this, context, attrs);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EnAspectLayout);
		if (a.hasValue(0)) {
			this.aspect = a.getFloat(0, 1);
		}
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (aspect != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height is width times aspect, rounded to nearest: width 301 and aspect 0.5 give
			// 150.5 + 0.5, which is 151. The width comes from the spec size whatever its mode, and
			// both dimensions are then forced EXACTLY.
			int height = (int)(aspect * width + 0.5);
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setButtonColor(EnButton.ButtonColor color) {
		EnButton.setupBackground(this, this.getResources(), color, 0);
	}
}
