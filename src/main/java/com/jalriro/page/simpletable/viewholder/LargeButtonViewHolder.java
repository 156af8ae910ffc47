/*
 * Holds the single button of a large-button row, looked up by id once when the holder is created
 * and reused for each row it binds.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnButton2;

public class LargeButtonViewHolder extends RecyclerView.ViewHolder {

    public final EnButton2 button;

    public LargeButtonViewHolder(View v) {
        super(v);
        button = v.findViewById(R.id.page_simple_table_large_button);
    }
}
