/*
 * Enumerates the kinds of table cell, and each constant inflates its own layout and wraps it in
 * its own view holder class. SimpleTableAdapter reports a cell's constant ordinal as the
 * RecyclerView view type. It later turns that number back into the constant with
 * values()[viewType], so ordinals only need to agree within one running app. Adding or reordering
 * constants keeps working as long as every cell still reports a constant from this enum.
 */
package com.jalriro.page.simpletable;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;
import com.jalriro.page.simpletable.viewholder.HeaderViewHolder;
import com.jalriro.page.simpletable.viewholder.LargeButtonViewHolder;
import com.jalriro.page.simpletable.viewholder.NoteViewHolder;
import com.jalriro.page.simpletable.viewholder.PermissionsViewHolder;
import com.jalriro.page.simpletable.viewholder.SegmentBarViewHolder;
import com.jalriro.page.simpletable.viewholder.SegmentCircleViewHolder;
import com.jalriro.page.simpletable.viewholder.TitleViewHolder;

public enum CellViewType {
    /**
     * Every constant follows the same steps: take a LayoutInflater from the parent's context,
     * inflate the cell's layout, and pass the view to the holder constructor.
     */
    header {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflating against parent with attachToRoot false applies the parent's layout params
            // but leaves attaching to RecyclerView, which requires that of views returned from
            // onCreateViewHolder.
            return new HeaderViewHolder(inflater.inflate(R.layout.page_simple_table_header_cell, parent, false));
        }
    },
    note {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new NoteViewHolder(inflater.inflate(R.layout.page_simple_table_note_cell, parent, false));
        }
    },
    title {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new TitleViewHolder(inflater.inflate(R.layout.page_simple_table_title_cell, parent, false));
        }
    },
    details {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new DetailsViewHolder(inflater.inflate(R.layout.page_simple_table_details_cell, parent, false));
        }
    },
    permissions {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new PermissionsViewHolder(inflater.inflate(R.layout.page_simple_table_permissions_cell, parent, false));
        }
    },
    segment_circle {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new SegmentCircleViewHolder(inflater.inflate(R.layout.page_simple_table_segment_circle_cell, parent, false));
        }
    },
    segment_bar {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new SegmentBarViewHolder(inflater.inflate(R.layout.page_simple_table_segment_bar_cell, parent, false));
        }
    },
    large_button {
        @Override
        public RecyclerView.ViewHolder createViewholder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new LargeButtonViewHolder(inflater.inflate(R.layout.page_simple_table_large_button_cell, parent, false));
        }
    },
    /**
     * The lone semicolon closes the constant list so the abstract method can follow.
     */
    ;

    /**
     * Being abstract, a new constant compiles only if it supplies its own holder factory.
     */
    public abstract RecyclerView.ViewHolder createViewholder(ViewGroup parent);
}
