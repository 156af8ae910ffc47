// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting), which is not served
// by any registry. Written from the project's callers. Circles and values are kept, not drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    public final String label;
    private int color = Color.BLACK;
    private float lineWidth = 1f;
    private DashPathEffect dash = null;
    public boolean drawCircles = true;
    public boolean drawValues = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Lengths in dp, as the line width. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void setDrawCircles(boolean draw) {
        this.drawCircles = draw;
    }

    public void setDrawValues(boolean draw) {
        this.drawValues = draw;
    }

    @Override public List<Entry> getEntries() { return entries; }
    @Override public int getColor() { return color; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public DashPathEffect getDashPathEffect() { return dash; }
}
