/*
 * Draws a doughnut chart with up to three centered labels from a JSON spec. The constructor reads
 * the labels, their colors (each defaulting to "black"), the event, and a "segments" array turned
 * into Segments. bindViewholder shows or hides each label, rebuilds the chart data from the
 * segments on every bind, and plays a 2000 ms fill animation only the first time a holder is
 * bound.
 */
package com.jalriro.page.simpletable.cell;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.Segment;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.SegmentCircleViewHolder;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A doughnut chart with 3 labels in the middle
 * {
 *      type = "circle_segments", // Use for doughnut charts
 *      label1 = "50%", // big label
 *      label1_color = "gray2",
 *      label2 = "Task 4", // Small middle label
 *      label2_color = "gray3",
 *      label3 = "DUE"  // label at bottom
 *      label3_color = "red",
 *      segments = {
 *          { color: "yellow", value: 0.5},
 *          { color: "gray6", value: 0.5},
 *      },
 *      full_background_color = "gray1", // for filling background with a color
 *      event = "SegmentCircle.Task3"
 * }
 */
public class SegmentCircleCell extends Cell {

    private final String label1;
    private final String label2;
    private final String label3;
    private final String event;

    private final String label1_color;
    private final String label2_color;
    private final String label3_color;

    private final String full_background_color;

    private final List<Segment> segments;

    public SegmentCircleCell(JSONObject spec) {
        super(spec);
        this.label1 = JsEnv.nonNullString(spec, "label1");
        this.label2 = JsEnv.nonNullString(spec, "label2");
        this.label3 = JsEnv.nonNullString(spec, "label3");
        this.event = JsEnv.nonNullString(spec, "event");

        this.label1_color = JsEnv.nonNullString(spec, "label1_color", "black");
        this.label2_color = JsEnv.nonNullString(spec, "label2_color", "black");
        this.label3_color = JsEnv.nonNullString(spec, "label3_color", "black");
        this.full_background_color = JsEnv.nonNullString(spec, "full_background_color");

        // As in the bar cell, a "segments" array is required; each element becomes one slice, in
        // order.
        this.segments = new ArrayList<>();
        JSONArray segment_spec = spec.optJSONArray("segments");
        for(int i = 0; i < segment_spec.length(); i++) {
            JSONObject segmentSpec = segment_spec.optJSONObject(i);
            segments.add(new Segment(segmentSpec));
        }
    }

    @Override
    public CellViewType getCellViewType() { return CellViewType.segment_circle; }

    @Override
    public void bindViewholder(RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page) {
        final SegmentCircleViewHolder holder = (SegmentCircleViewHolder) viewHolder;
        holder.background.setBackgroundColor(SimpleTableUtil.getColor(background_color, holder.background.getContext()));
        holder.background.setOnClickListener(v -> {
            page.trigger(event, spec);
        });

        // Empty or null labels are removed from layout with GONE, whereas the bar cell only clears
        // the text of its labels.
        if (label1 != null && !label1.isEmpty()) {
            holder.label1.setVisibility(View.VISIBLE);
            holder.label1.setText(label1);
            holder.label1.setTextColor(SimpleTableUtil.getColor(label1_color, holder.background.getContext()));
        } else {
            holder.label1.setVisibility(View.GONE);
        }

        if (label2 != null && !label2.isEmpty()) {
            holder.label2.setVisibility(View.VISIBLE);
            holder.label2.setText(label2);
            holder.label2.setTextColor(SimpleTableUtil.getColor(label2_color, holder.background.getContext()));
        } else {
            holder.label2.setVisibility(View.GONE);
        }

        if (label3 != null && !label3.isEmpty()) {
            holder.label3.setVisibility(View.VISIBLE);
            holder.label3.setText(label3);
            holder.label3.setTextColor(SimpleTableUtil.getColor(label3_color, holder.background.getContext()));
        } else {
            holder.label3.setVisibility(View.GONE);
        }

        List<PieEntry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // One PieEntry and one color are added per segment in the same order, so the color list
        // lines up with the entries; slices are sized by each value's share of the total, so 0.5
        // and 0.5 give two halves.
        for (Segment segment: segments) {
            entries.add(new PieEntry((float) segment.value));
            colors.add(SimpleTableUtil.getColor(segment.color, holder.background.getContext()));
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        // Value text on the slices is turned off, and the gaps between slices use the skipSmall
        // dimension.
        dataSet.setDrawValues(false);
        dataSet.setSliceSpace(holder.background.getResources().getDimension(R.dimen.skipSmall));
        PieData data = new PieData(dataSet);

        // An empty Description stops the chart from drawing its default description text.
        Description desc = new Description();
        desc.setText("");

        holder.pieChart.setData(data);
        holder.pieChart.setDescription(desc);
        // The hole radius is a percentage of the chart radius, so 70 leaves a ring 30% thick
        // around the labels.
        holder.pieChart.setHoleRadius(70);
        // The legend and touch handling are turned off, so the chart is display-only.
        holder.pieChart.getLegend().setEnabled(false);
        holder.pieChart.setTouchEnabled(false);

        // As with the bar, the flag lives on the holder, so animateY runs once per holder; later
        // binds only call invalidate to redraw with the new data.
        if(!holder.hasAnimationHappened){
            holder.pieChart.animateY(2000);
            holder.hasAnimationHappened = true;
        } else {
            holder.pieChart.invalidate();
        }
    }
}
