/*
 * Holds a segment-bar row's views, all found by id once: a bar container, title, details, two
 * labels and an icon. It also carries a public flag recording whether the row's appearance
 * animation has run.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnTextView;

public class SegmentBarViewHolder extends RecyclerView.ViewHolder {

    public final View background;
    public final LinearLayout bar;
    public final EnTextView title;
    public final EnTextView details;
    public final EnTextView label1;
    public final EnTextView label2;
    public final ImageView icon;

    /* Whether the appearance animation has already run for this view holder. */
    public boolean hasAnimationHappened;

    public SegmentBarViewHolder(View v) {
        super(v);
        background = v.findViewById(R.id.page_simple_table_background);
        bar = v.findViewById(R.id.page_simple_table_seg_bar_bar);
        title = v.findViewById(R.id.page_simple_table_seg_bar_title);
        details = v.findViewById(R.id.page_simple_table_seg_bar_details);
        label1 = v.findViewById(R.id.page_simple_table_seg_bar_label1);
        label2 = v.findViewById(R.id.page_simple_table_seg_bar_label2);
        icon = v.findViewById(R.id.page_simple_table_seg_bar_icon);
        // Only the constructor sets the flag, so a recycled holder keeps whatever value was last
        // written when RecyclerView binds it to another row.
        hasAnimationHappened = false;
    }
}
