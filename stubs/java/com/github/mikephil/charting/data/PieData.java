// Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting), which is not served by any
// registry. Written from the project's callers: the one data set of a PieChart.
package com.github.mikephil.charting.data;

public class PieData {
    public final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }
}
