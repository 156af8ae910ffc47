/*
 * Draws a vertical column of circular dots as a quality indicator: the bottom lit_dots dots use
 * the lit color and the rest use the off color. onMeasure sizes the view one dot wide for the
 * available height, onSizeChanged records the size in bounds, and onDraw lays out the dots from
 * that height. Each setter changes a count or color and invalidates to redraw.
 */
package com.jalriro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalriro.R;

import static androidx.core.content.ContextCompat.getColor;

public class EnConnectionQualityView extends View {
    /**
     * Kept so the name-based color setters can resolve color resources later.
     */
    final Context context;

    final Paint paint;
    final RectF bounds;

    int total_dots = 4;
    int lit_dots = 2;

    int lit_color;
    int off_color;
    float dot_spacing;

    public EnConnectionQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.bounds = new RectF();

        lit_color = getColor(context, R.color.enSyncGreen);
        off_color = getColor(context, R.color.enGray1);
        dot_spacing = context.getResources().getDimension(R.dimen.syncbarDotSpacing);

        this.paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We use the whole height available to us
        float h = MeasureSpec.getSize(heightMeasureSpec);

        // But restrict our width to the size of a single dot
        float w = (h - (total_dots - 1) * dot_spacing) / total_dots;

        // The width equals one dot's diameter; with height 100, four dots and spacing 4, w = (100
        // - 12) / 4 = 22.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.round(w), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(h), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw reads the height from bounds.bottom.
        bounds.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses the same formula as onMeasure, so the dot diameter matches the measured width and x
        // = radius centers each dot.
        float dot_size = (bounds.bottom - (total_dots - 1) * dot_spacing) / total_dots;
        float radius = dot_size / 2;
        float y = radius;
        float x = radius;

        for (int i = 0; i < total_dots; i++) {
            // The first total_dots - lit_dots dots from the top are off; with 4 total and 2 lit,
            // indices 0 and 1 are off and 2 and 3 are lit, so lit dots fill from the bottom.
            if (i < total_dots - lit_dots)
                paint.setColor(off_color);
            else
                paint.setColor(lit_color);

            canvas.drawCircle(x, y, radius, paint);
            y += dot_size + dot_spacing;
        }
    }

    public void setTotalDots(int dots) {
        total_dots = dots;
        invalidate();
    }

    public void setLitDots(int dots) {
        lit_dots = dots;
        invalidate();
    }

    /**
     * Recognizes only red, yellow and green; any other name gives enGray1.
     */
    public void setLitColor(String color_name) {
        switch (color_name) {
            case "red":
                lit_color = getColor(context, R.color.enSyncRed);
                break;
            case "yellow":
                lit_color = getColor(context, R.color.enSyncYellow);
                break;
            case "green":
                lit_color = getColor(context, R.color.enSyncGreen);
                break;
            default:
                lit_color = getColor(context, R.color.enGray1);
                break;
        }
        invalidate();
    }

    public void setOffColor(String color_name) {
        switch (color_name) {
            case "red":
                off_color = getColor(context, R.color.enSyncRed);
                break;
            case "yellow":
                off_color = getColor(context, R.color.enSyncYellow);
                break;
            case "green":
                off_color = getColor(context, R.color.enSyncGreen);
                break;
            default:
                off_color = getColor(context, R.color.enGray1);
                break;
        }
        invalidate();
    }

    /**
     * Takes a color int directly, unlike setLitColor, which takes a name.
     */
    public void setActiveColor(int color) {
        lit_color = color;
        invalidate();
    }

    public void setDisabledColor(int color) {
        off_color = color;
        invalidate();
    }

}
