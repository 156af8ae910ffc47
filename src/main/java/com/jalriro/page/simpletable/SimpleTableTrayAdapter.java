/*
 * Turns a list of PillInfo into TextPill objects and shows each one in a TextPillViewHolder
 * inflated from one shared layout. Binding is delegated to the pill, which also receives the
 * owning page.
 */
package com.jalriro.page.simpletable;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseRecyclerViewAdapter;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.cell.PillInfo;
import com.jalriro.page.simpletable.cell.TextPill;
import com.jalriro.page.simpletable.viewholder.TextPillViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SimpleTableTrayAdapter extends EnBaseRecyclerViewAdapter<List<PillInfo>, RecyclerView.ViewHolder> {
    /**
     * Null until setData runs, which getItemCount treats as empty.
     */
    private List<TextPill> data = null;
    AbstractSimpleTablePage parent;

    public SimpleTableTrayAdapter(AbstractSimpleTablePage parent){
        super();
        this.parent = parent;
    }

    @Override
    public void setData(List<PillInfo> data) {

        // Each call replaces all pills; the incoming list must not be null, since the for-each
        // loop dereferences it.
        this.data = new ArrayList<>();

        for(PillInfo pillInfo: data){
            this.data.add(TextPill.fromPillInfo(pillInfo));
        }

        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new TextPillViewHolder(inflater.inflate(R.layout.page_simple_table_text_pill, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        data.get(position).bindViewholder(holder, parent);
    }

    @Override
    public int getItemCount() {
        if(data == null){
            return 0;
        }
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every pill uses the same holder class, so a single constant view type lets RecyclerView
        // reuse any holder for any position.
        return 0;
    }
}
