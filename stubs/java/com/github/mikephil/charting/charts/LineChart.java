// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting), which is not served by
// any registry. Written from the project's callers: draws each data set as a polyline, scaled so
// that all the data sets fill the view, in the set's colour, width and dash. Axes, grid background
// and borders are kept, not drawn; points whose x or y is NaN are skipped.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends Chart<LineData> {
    private final ComponentBase xAxis = new ComponentBase();
    private final ComponentBase axisLeft = new ComponentBase();
    private final ComponentBase axisRight = new ComponentBase();
    public boolean drawGridBackground = false;
    public boolean drawBorders = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean draw) {
        this.drawGridBackground = draw;
    }

    public void setDrawBorders(boolean draw) {
        this.drawBorders = draw;
    }

    public ComponentBase getXAxis() {
        return xAxis;
    }

    public ComponentBase getAxisLeft() {
        return axisLeft;
    }

    public ComponentBase getAxisRight() {
        return axisRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.dataSets == null) return;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float inset = 0f;
        for (ILineDataSet set : data.dataSets) {
            inset = Math.max(inset, dp(set.getLineWidth()) / 2);
            for (Entry e : set.getEntries()) {
                if (Float.isNaN(e.getX()) || Float.isNaN(e.getY())) continue;
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;

        final float left = getPaddingLeft() + inset, top = getPaddingTop() + inset;
        final float width = getWidth() - getPaddingRight() - inset - left;
        final float height = getHeight() - getPaddingBottom() - inset - top;
        // A single x or y value is drawn in the middle of the view.
        final float spanX = maxX - minX, spanY = maxY - minY;

        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.dataSets) {
            path.reset();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                if (Float.isNaN(e.getX()) || Float.isNaN(e.getY())) continue;
                final float x = left + (spanX == 0 ? 0.5f : (e.getX() - minX) / spanX) * width;
                final float y = top + height - (spanY == 0 ? 0.5f : (e.getY() - minY) / spanY) * height * phaseY;
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setPathEffect(set.getDashPathEffect());
            canvas.drawPath(path, paint);
        }
    }
}
