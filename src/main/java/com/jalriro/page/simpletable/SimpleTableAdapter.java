/*
 * Flattens a JSON array of sections into one list of Cell objects and serves it to a RecyclerView.
 * Each section adds a header cell when it has a non-null "header", then one cell per entry of its
 * "items" array, built by Cell.fromJSON. The view type is the ordinal of the cell's CellViewType,
 * which onCreateViewHolder maps back to the constant that builds the holder. Binding is left to
 * the cell, which also gets the owning page.
 */
package com.jalriro.page.simpletable;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.adapter.internal.EnBaseRecyclerViewAdapter;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.cell.Cell;
import com.jalriro.page.simpletable.cell.HeaderCell;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleTableAdapter extends EnBaseRecyclerViewAdapter<JSONArray, RecyclerView.ViewHolder> {

    private AbstractSimpleTablePage parent;
    /**
     * Stays null until setData runs; getItemCount reports 0 meanwhile.
     */
    private List<Cell> data = null;


    public SimpleTableAdapter(AbstractSimpleTablePage parent){
        super();

        this.parent = parent;
    }

    @Override
    public void setData(JSONArray data) {

        // A fresh list replaces the old one, so each call rebuilds from the given sections; for
        // example [{"header":"A","items":[x,y]}] yields three cells: header, x, y.
        this.data = new ArrayList<Cell>();

        for(int i=0; i<data.length(); i++){
            JSONObject jsonObject = data.optJSONObject(i);

            // Entries that are not JSON objects are skipped without adding any cell.
            if(jsonObject == null){
                continue;
            }

            // isNull is true for a missing key as well as for JSON null, so either case skips the
            // header.
            if(!jsonObject.isNull("header")) {
                HeaderCell headerCell = new HeaderCell(jsonObject);
                this.data.add(headerCell);
            }

            JSONArray jsonArray = jsonObject.optJSONArray("items");
            if(jsonArray!=null) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject obj = jsonArray.optJSONObject(j);
                    this.data.add(Cell.fromJSON(obj));
                }
            }

        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return CellViewType.values()[viewType].createViewholder(parent);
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
        return data.get(position).getCellViewType().ordinal();
    }
}
