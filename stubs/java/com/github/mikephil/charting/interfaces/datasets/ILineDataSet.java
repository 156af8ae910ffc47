// Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting), which is not served
// by any registry. Written from the project's callers: what LineChart needs to draw a line.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();
    int getColor();
    /** In dp. */
    float getLineWidth();
    /** Null for a solid line. */
    DashPathEffect getDashPathEffect();
}
