// Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting), which is not served by
// any registry. Written from the project's callers. Values are kept, not drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.Collections;
import java.util.List;

public class PieDataSet {
    public final List<PieEntry> entries;
    public final String label;
    public List<Integer> colors = Collections.singletonList(Color.GRAY);
    public boolean drawValues = true;
    /** In pixels. */
    public float sliceSpace = 0f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Slice i gets colour i, repeating when there are fewer colours than slices. */
    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setDrawValues(boolean draw) {
        this.drawValues = draw;
    }

    public void setSliceSpace(float space) {
        this.sliceSpace = space;
    }
}
