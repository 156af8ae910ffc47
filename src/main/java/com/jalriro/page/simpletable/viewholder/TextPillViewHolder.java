/*
 * Holds a text-pill row's background and title text, each looked up by id once when the holder is
 * created and reused as rows are rebound.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnTextView;

public class TextPillViewHolder extends RecyclerView.ViewHolder {

    public final View background;
    public final EnTextView title;

    public TextPillViewHolder(View v) {
        super(v);
        background = v.findViewById(R.id.page_simple_table_background);
        title = v.findViewById(R.id.page_simple_table_text_pill_title);
    }
}
