/*
 * Holds a note row's background and note text, found by id once in the constructor so binding
 * needs no further lookups.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnTextView;

public class NoteViewHolder extends RecyclerView.ViewHolder {

    public final View background;
    public final EnTextView noteText;

    public NoteViewHolder(View v) {
        super(v);
        background = v.findViewById(R.id.page_simple_table_background);
        noteText = v.findViewById(R.id.page_simple_table_note_text);
    }
}
