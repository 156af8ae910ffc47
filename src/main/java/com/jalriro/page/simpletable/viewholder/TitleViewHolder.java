/*
 * Holds a title row's background and title text, found once by id in the constructor so binding
 * can set text and styling without searching the row view again.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnTextView;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    public final View background;
    public final EnTextView titleText;

    public TitleViewHolder(View v) {
        super(v);
        background = v.findViewById(R.id.page_simple_table_background);
        titleText = v.findViewById(R.id.page_simple_table_title_text);
    }
}
