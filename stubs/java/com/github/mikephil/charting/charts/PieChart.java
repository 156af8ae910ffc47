// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting), which is not served by
// any registry. Written from the project's callers: draws the entries as slices of a ring, from
// the top clockwise, each sized by its share of the total, in the data set's colours, with the
// slice space cut between slices and a hole of the given percent of the radius.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {
    /** Percent of the radius. */
    public float holeRadius = 50f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.dataSet == null) return;
        final PieDataSet set = data.dataSet;
        float total = 0f;
        for (PieEntry e : set.entries) total += e.getY();
        if (!(total > 0f) || set.colors.isEmpty()) return;

        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float cx = getPaddingLeft() + width / 2, cy = getPaddingTop() + height / 2;
        final float radius = Math.min(width, height) / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Drawn on a layer so that the gaps and the hole can be cut out to show what is behind.
        final int layer = canvas.saveLayer(oval, null);
        paint.setStyle(Paint.Style.FILL);
        float angle = 270f;
        for (int i = 0; i < set.entries.size(); i++) {
            final float sweep = set.entries.get(i).getY() / total * 360f * phaseY;
            paint.setColor(set.colors.get(i % set.colors.size()));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (set.sliceSpace > 0f && set.entries.size() > 1) {
            clear.setStrokeWidth(set.sliceSpace);
            angle = 270f;
            for (PieEntry e : set.entries) {
                final double rad = Math.toRadians(angle);
                canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(rad), cy + radius * (float) Math.sin(rad), clear);
                angle += e.getY() / total * 360f * phaseY;
            }
        }
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, clear);
        canvas.restoreToCount(layer);
    }
}
