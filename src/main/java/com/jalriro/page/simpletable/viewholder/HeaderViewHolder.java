/*
 * Holds the views of a header row: its background, title, event text and event button image. Each
 * is found by id once when the holder is created and kept as RecyclerView reuses the holder.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnTextView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public final View background;
    public final EnTextView title;
    public final EnTextView event_text;
    public final ImageView event_button;

    public HeaderViewHolder(View v) {
        super(v);
        background = v.findViewById(R.id.page_simple_table_background);
        title = v.findViewById(R.id.page_simple_table_header_title);
        event_text = v.findViewById(R.id.page_simple_table_header_event_text);
        event_button = v.findViewById(R.id.page_simple_table_header_event_button);
    }
}
