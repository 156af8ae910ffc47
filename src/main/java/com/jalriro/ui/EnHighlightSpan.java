/*
 * A ReplacementSpan that draws its text range as a yellow rounded box with an orange outline, then
 * redraws the text in black on top. getSize reports the plain text width, so the line layout does
 * not change. draw widens the box by the stroke width on each side and reads the rounding, stroke
 * width and colors from the stored context's resources on every call.
 */
package com.jalriro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;

public class EnHighlightSpan extends ReplacementSpan {
	private Context context;

	public EnHighlightSpan(Context context) {
		this.context = context;
	}


	@Override
	public int getSize(@NonNull Paint paint,
					   CharSequence text,
					   int start,
					   int end,
					   Paint.FontMetricsInt fm) {
		// The text width is rounded to the nearest pixel. fm is left unchanged, so the line height
		// comes from the surrounding text.
		return Math.round(paint.measureText(text, start, end));
	}

	@Override
	public void draw(@NonNull Canvas canvas,
					 CharSequence text,
					 int start,
					 int end,
					 float x,
					 int top,
					 int y,
					 int bottom,
					 @NonNull Paint paint) {
		int rounding = context.getResources().getDimensionPixelOffset(R.dimen.buttonRounding);
		int tapStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.tapStrokeWidth);

		// The box runs from top to bottom of the line and extends tapStrokeWidth past the text on
		// each side. For example, text 100px wide at x=20 with a 3px stroke gives left 17 and
		// right 123.
		RectF rect = new RectF(x - tapStrokeWidth,
				top,
				x + paint.measureText(text, start, end) + tapStrokeWidth,
				bottom);

		// The shared paint is restyled in turn for fill, stroke and text; the last step sets FILL
		// again so the glyphs are drawn solid.
		paint.setColor(ContextCompat.getColor(context, R.color.enHighlightYellow));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rect, rounding, rounding, paint);

		paint.setColor(ContextCompat.getColor(context, R.color.enOrange));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(tapStrokeWidth);
		canvas.drawRoundRect(rect, rounding, rounding, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ContextCompat.getColor(context, R.color.enBlack));
		canvas.drawText(text, start, end, x, y, paint);
	}
}
