/*
 * Draws an upward-pointing arrow in the top padding area of a text view, above the text. The arrow
 * sits at three quarters of the view's width and is a vertical line capped by a filled triangle.
 * Colour, line width, margin and triangle size come from styled attributes.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.jalriro.R;

public class EnSubordinatePlaceholder extends EnTextView {
    final float padding;
    final Paint fg_stroke;
    final Paint fg_fill;
    final Path stroke;
    final Path arrow;
    final float arrow_width;
    final float arrow_height;

    public EnSubordinatePlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices are attribute positions within R.styleable.EnSubordinatePlaceholder
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EnSubordinatePlaceholder);
        padding = ta.getDimension(3, 0);
        // The colour defaults to opaque white and applies to both the line and the triangle.
        int stroke_color = ta.getColor(2, 0xFFFFFFFF);
        float stroke_width = ta.getDimension(4, 0);

        fg_stroke = new Paint();
        fg_stroke.setStyle(Paint.Style.STROKE);
        fg_stroke.setStrokeWidth(stroke_width);
        fg_stroke.setColor(stroke_color);

        fg_fill = new Paint();
        fg_fill.setStyle(Paint.Style.FILL);
        fg_fill.setColor(stroke_color);

        stroke = new Path();
        arrow = new Path();

        arrow_width = ta.getDimension(1, 0);
        arrow_height = ta.getDimension(0, 0);

        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = (float) getMeasuredWidth();
        // The line's lower end is measured from the top padding, so the arrow stays inside the
        // padding area above the text.
        float height = (float) getPaddingTop();

        float x = width * 0.75f;

        // Both paths are rewound and rebuilt on each draw, so they follow the current width and
        // padding.
        stroke.rewind();
        // The line starts where the triangle's base lies and ends padding above the top-padding
        // edge.
        stroke.moveTo(x, padding + arrow_height);
        stroke.lineTo(x, height - padding);

        arrow.rewind();
        // The triangle's apex is at (x, padding), and its base spans arrow_width centred on x,
        // arrow_height lower.
        arrow.moveTo(x, padding);
        arrow.rLineTo(-arrow_width / 2.0f, arrow_height);
        arrow.rLineTo(arrow_width, 0);
        arrow.close();

        canvas.drawPath(stroke, fg_stroke);
        canvas.drawPath(arrow, fg_fill);
    }
}
