/*
 * Holds a segment-circle row's views, all found by id once: a PieChart from the MPAndroidChart
 * library and three labels over a background. It also carries a public flag recording whether the
 * appearance animation has run.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnTextView;
import com.github.mikephil.charting.charts.PieChart;

public class SegmentCircleViewHolder extends RecyclerView.ViewHolder {
    
    public final View background;
    public final PieChart pieChart;
    public final EnTextView label1;
    public final EnTextView label2;
    public final EnTextView label3;

    /* Whether the appearance animation has already run for this view holder. */
    public boolean hasAnimationHappened;

    public SegmentCircleViewHolder(View v) {
        super(v);
        this.background = v.findViewById(R.id.page_simple_table_background);
        this.pieChart = v.findViewById(R.id.page_simple_table_seg_cir_chart);
        this.label1 = v.findViewById(R.id.page_simple_table_seg_cir_label1);
        this.label2 = v.findViewById(R.id.page_simple_table_seg_cir_label2);
        this.label3 = v.findViewById(R.id.page_simple_table_seg_cir_label3);
        // Set only here, so the flag persists through recycling until other code writes it.
        this.hasAnimationHappened = false;
    }
}
