/*
 * Draws a horizontal bar split into colored segments, with two labels and an optional title,
 * details text and icon, from a JSON spec. The constructor copies text and color names, defaulting
 * label and icon colors to "black" and title and details to "transp_black", and turns each entry
 * of the "segments" array into a Segment. bindViewholder fills the SegmentBarViewHolder, sizes one
 * child view per segment by weight, and widens the bar from zero to the row's measured width,
 * animating this only the first time that holder is bound.
 */
package com.jalriro.page.simpletable.cell;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.Segment;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.SegmentBarViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SegmentBarCell extends Cell {
    private final String label1;
    private final String label2;
    private final String title;
    private final String details;
    private final String icon;
    private final String event;

    private final String label1_color;
    private final String label2_color;
    private final String title_color;
    private final String details_color;
    private final String icon_color;
    private final String full_background_color;

    private final List<Segment> segments;

    public SegmentBarCell(JSONObject spec) {
        super(spec);
        this.label1 = JsEnv.nonNullString(spec, "label1");
        this.label2 = JsEnv.nonNullString(spec, "label2");
        this.title = JsEnv.nonNullString(spec, "title");
        this.details = JsEnv.nonNullString(spec, "details");
        this.icon = JsEnv.nonNullString(spec, "icon");
        this.event = JsEnv.nonNullString(spec, "event");

        this.label1_color = JsEnv.nonNullString(spec, "label1_color", "black");
        this.label2_color = JsEnv.nonNullString(spec, "label2_color", "black");
        this.title_color = JsEnv.nonNullString(spec, "title_color", "transp_black");
        this.details_color = JsEnv.nonNullString(spec, "details_color", "transp_black");
        this.icon_color = JsEnv.nonNullString(spec, "icon_color", "black");
        this.full_background_color = JsEnv.nonNullString(spec, "full_background_color");

        // The spec must hold a "segments" array; its entries become Segments in the same order,
        // which sets the left-to-right order of the bar parts.
        this.segments = new ArrayList<>();
        JSONArray segment_spec = spec.optJSONArray("segments");
        for(int i = 0; i < segment_spec.length(); i++) {
            JSONObject segmentSpec = segment_spec.optJSONObject(i);
            segments.add(new Segment(segmentSpec));
        }
    }

    @Override
    public CellViewType getCellViewType() { return CellViewType.segment_bar; }

    @Override
    public void bindViewholder(RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page) {
        final SegmentBarViewHolder holder = (SegmentBarViewHolder) viewHolder;
        // background_color is not declared in this class, so it comes from the Cell base class.
        holder.background.setBackgroundColor(SimpleTableUtil.getColor(background_color, holder.background.getContext()));
        // A click anywhere on the row triggers the event together with the full spec.
        holder.background.setOnClickListener(v -> {
            page.trigger(event, spec);
        });

        // Empty labels are cleared, and their visibility is never changed.
        if (label1 != null && !label1.isEmpty()) {
            holder.label1.setText(label1);
            holder.label1.setTextColor(SimpleTableUtil.getColor(label1_color, holder.background.getContext()));
        } else {
            holder.label1.setText("");
        }

        if (label2 != null && !label2.isEmpty()) {
            holder.label2.setText(label2);
            holder.label2.setTextColor(SimpleTableUtil.getColor(label2_color, holder.background.getContext()));
        } else {
            holder.label2.setText("");
        }

        // Unlike the labels, title, details and icon are removed from layout with GONE when empty.
        if (title != null && !title.isEmpty()) {
            holder.title.setText(title);
            holder.title.setTextColor(SimpleTableUtil.getColor(title_color, holder.background.getContext()));
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        if (details != null && !details.isEmpty()) {
            holder.details.setText(details);
            holder.details.setTextColor(SimpleTableUtil.getColor(details_color, holder.background.getContext()));
            holder.details.setVisibility(View.VISIBLE);
        } else {
            holder.details.setVisibility(View.GONE);
        }

        if (icon != null && !icon.isEmpty()) {
            holder.icon.setImageResource(SimpleTableUtil.getIcon(icon));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // The bar is only rebuilt when its child count differs from the number of segments;
        // otherwise its existing parts are updated in place.
        if(holder.bar.getChildCount() != segments.size()) {
            holder.bar.removeAllViews();
            for (Segment segment: segments) {
                View bar_part = new View(holder.bar.getContext());
                // Width 0 with a weight gives each part its value's share of the sum of all
                // values; for values 1 and 3 the parts take 25% and 75% of the bar.
                bar_part.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) segment.value));
                bar_part.setBackgroundColor(SimpleTableUtil.getColor(segment.color, holder.background.getContext()));
                holder.bar.addView(bar_part);
            }
        } else {
            // Reusing children depends only on the count matching, so layout params and colors are
            // set again because a recycled holder may still show another cell's segments.
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                View bar_part = holder.bar.getChildAt(i);
                bar_part.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) segment.value));
                bar_part.setBackgroundColor(SimpleTableUtil.getColor(segment.color, holder.background.getContext()));
            }
        }

        // Zero is the reveal's starting width; the else branch below replaces it with the full
        // width.
        holder.bar.getLayoutParams().width = 0;
        Animation coolReveal = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the bar width to the row's measured width times the interpolated
                // fraction; a 1000 px row at fraction 0.5 gives a 500 px bar.
                int newWidth = (int) (holder.background.getMeasuredWidth() * interpolatedTime);
                ViewGroup.LayoutParams layoutParams = holder.bar.getLayoutParams();
                layoutParams.width = newWidth;
                holder.bar.setLayoutParams(layoutParams);
            }
            @Override
            public boolean willChangeBounds() { return true; }
        };

        // hasAnimationHappened is stored on the holder, so the 2000 ms reveal plays once per
        // holder, and a recycled holder showing another cell jumps straight to full width.
        if(!holder.hasAnimationHappened){
            coolReveal.setDuration(2000);
            holder.bar.startAnimation(coolReveal);
            holder.hasAnimationHappened = true;
        } else {
            ViewGroup.LayoutParams layoutParams = holder.bar.getLayoutParams();
            layoutParams.width = holder.background.getMeasuredWidth();
            holder.bar.setLayoutParams(layoutParams);
        }
    }
}
