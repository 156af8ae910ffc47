package com.jalriro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jalriro.R;

/**
 * EditText that displays a strength indicator that is based on coloring the lower edge of the control.
 * When the strength value is non-zero, the strength text is drawn on the right side of the control.
 */
public class EnPasswordStrengthEditText extends EnEditText{
	/**
	 * Range 0..5; 0 means no indicator and no text.
	 */
	private int strength = 0;
	private String strengthText = "";
	private Paint indicatorBarPaint;
	private Paint textPaint;

	public EnPasswordStrengthEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		indicatorBarPaint = new Paint();
		indicatorBarPaint.setColor(Color.RED);
		indicatorBarPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
        textPaint.setColor(Color.RED);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Raw pixels, not scaled for density.
        textPaint.setTextSize(50);

	}

    /**
	 * Sets the values to be drawn in the "strength indicator" along the lower edge of the control.
	 * A value of 0 (zero) will reset the drawing and remove the strength indicator.
	 * Values of 1...5 will visibly represent "strength value".
     *
     * Values 1-2 will be "Low Strength"
     * Value 3 will be "Medium Strength"
     * Values 4-5 will be "High Strength"
	 *
	 * @param strength Strength Value, must be in range [0,5]
	 * @param text Text to display along with strength indicator when strength is non-zero
	 */
	public void setStrength(int strength, String text) {
		// Out-of-range values are ignored, so the previous strength and text stay.
		if(strength < 0 || strength > 5) {
			return;
		}

		this.strength = strength;
		// For 0 the current color is kept; the bar then has zero width anyway.
		int indicatorBarColor = indicatorBarPaint.getColor();

		switch (strength) {
			case 1:
			case 2:
				indicatorBarColor = Color.RED;
				break;
			case 3:
				indicatorBarColor = Color.BLUE;
				break;
			case 4:
			case 5:
				indicatorBarColor = Color.GREEN;
				break;
			default:
				break;
		}

		// The text is stored even for 0, but onDraw shows it only when strength > 0.
		strengthText = text;
		indicatorBarPaint.setColor(indicatorBarColor);
		textPaint.setColor(indicatorBarColor);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Fraction of the full width; a strength of 3 gives 0.6.
		float indicatorWidthPrecent = (float)strength / 5.0f;
		//Get strength indicator bar height
        float barHeight = getContext().getResources().getDimension(R.dimen.singlePixel)*4;
        float y1 = getHeight() - barHeight;
		float y2 = getHeight();

		//Draw strength indicator along lower edge of control
        float x1 = getScrollX();
        float x2 = x1 + (getWidth() * indicatorWidthPrecent);
		canvas.drawRect(x1, y1, x2, y2, indicatorBarPaint);

		//Draw strength text when we have a strength value
		if (strength > 0) {
			// ascent is negative, so negating it gives the height above the baseline.
			float someHeight = -textPaint.getFontMetrics().ascent;
			//Place Right side of text so it doesn't touch the edge of the widget
			float textWidth = x1 + getWidth() - getContext().getResources().getDimension(R.dimen.skipMedium);
			//Offset for text height to center text vertically
			float textHeight = (getHeight() + someHeight) / 2;

			//Draw strength text
			canvas.drawText(strengthText, textWidth, textHeight, textPaint);
		}
	}
}
