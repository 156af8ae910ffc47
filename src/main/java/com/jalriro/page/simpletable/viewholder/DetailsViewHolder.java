/*
 * Caches the child views of one details row so that binding code can fill in its title, details
 * text, input, icon, button, switch and loading indicator without searching the view tree each
 * time. The constructor looks up every child once by id in the row view it receives, and
 * RecyclerView then reuses the same holder, with the same fixed fields, for whichever row it binds
 * next.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnButton2LinearLayout;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnTextView;

public class DetailsViewHolder extends RecyclerView.ViewHolder {

    public final View background;

    public final ImageView icon;

    /* Icon Text is the text that appears within the icon background */
    public final EnTextView iconText;

    /* Blocked contains a prohibitor symbol indicating that you are not allowed to interact with the row. */
    public final ImageView blocked;

    public final EnButton2 button;

    public final ImageView customIcon;

    public final ProgressBar loading;

    public final EnTextView title;

    public final EnEditText input;

    public final EnTextView details;

    public final EnButton2LinearLayout iconButton;
    public final ImageView iconButtonIcon;
    public final Switch customSwitch;

    public DetailsViewHolder(View v) {
        super(v);
        // Each lookup searches v and its descendants. findViewById gives null for an id the
        // inflated layout lacks, so a field is null when that row layout leaves the child out. The
        // background id is the same one the other row holders in this package use.
        background = v.findViewById(R.id.page_simple_table_background);
        icon = v.findViewById(R.id.page_simple_table_details_icon);
        iconText = v.findViewById(R.id.page_simple_table_details_icon_text);
        blocked = v.findViewById(R.id.page_simple_table_details_blocked);
        button = v.findViewById(R.id.page_simple_table_details_button);
        customIcon = v.findViewById(R.id.page_simple_table_details_custom_icon);
        loading = v.findViewById(R.id.page_simple_table_details_loading);
        title = v.findViewById(R.id.page_simple_table_details_title);
        input = v.findViewById(R.id.page_simple_table_details_input);
        details = v.findViewById(R.id.page_simple_table_details_details);
        iconButton = v.findViewById(R.id.page_simple_table_details_icon_button);
        iconButtonIcon = v.findViewById(R.id.page_simple_table_details_icon_button_icon);
        customSwitch = v.findViewById(R.id.page_simple_table_details_switch);
    }
}
