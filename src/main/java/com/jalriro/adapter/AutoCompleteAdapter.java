/*
 * Shows the rows of a wrapped adapter that match typed text, by keeping a list of the wrapped
 * adapter's row indices and forwarding every view, header and item call through that list. The
 * filter tokenizes the query and each row's filter text, then keeps the rows whose words start
 * with the query words in order. performFiltering builds a new index list, and publishResults
 * drops any out-of-range indices, swaps the list in and redraws. setData and publishResults both
 * prune indices that run past the wrapped adapter's count, so getSubItemIndex never points beyond
 * it.
 */
package com.jalriro.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.jalriro.adapter.internal.EnBaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * T must be both a JSONArray adapter and EnFilterable, because rows are drawn and headed by it and
 * matched on its filter part.
 */
public final class AutoCompleteAdapter<T extends EnBaseAdapter<JSONArray> & AutoCompleteAdapter.EnFilterable> extends
        EnBaseAdapter<JSONArray> implements Filterable {

    private static final String SPLIT = "\\W+";

    public interface EnFilterable {
        CharSequence getItemFilterPart(int pos);
        CharSequence getItemDisplayPart(int pos);
    }

    /**
     * Owns the real data; this adapter only holds positions into it.
     */
    T sub_adapter;
    /**
     * Indices into sub_adapter, in ascending order when built by the filter; it starts empty, so
     * nothing shows until a filter has run.
     */
    private ArrayList<Integer> filtered_data = new ArrayList<>();

    public AutoCompleteAdapter(T subAdapter) {
        sub_adapter = subAdapter;
    }

    @Override
    public Object getExtraData() {
        return filtered_data;
    }

    @Override
    public void setExtraData(Object extra_data) {
        filtered_data = (ArrayList<Integer>) extra_data;
    }

    @Override
    public void setData(JSONArray data) {
        // Indices kept from the old data stay, except those now past the new count: with 5 new
        // rows, the list [1, 4, 7] becomes [1, 4].
        sub_adapter.setData(data);
        int count = sub_adapter.getCount();
        Iterator<Integer> i = filtered_data.iterator();
        while (i.hasNext()) {
            if (i.next() >= count) {
                i.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getCount() {
        return filtered_data.size();
    }

    /**
     * Maps a shown position to the wrapped adapter's row: with filtered_data [2, 5], position 1 is
     * sub row 5.
     */
    int getSubItemIndex(int pos) {
        return filtered_data.get(pos);
    }

    @Override
    public CharSequence getItem(int position) {
        return sub_adapter.getItemDisplayPart(getSubItemIndex(position));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return sub_adapter.getDropDownView(getSubItemIndex(pos), convertView, parent);
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        return sub_adapter.getHeaderView(getSubItemIndex(i), view, viewGroup);
    }

    @Override
    public long getHeaderId(int i) {
        return sub_adapter.getHeaderId(getSubItemIndex(i));
    }

    private final Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence cs) {
            String[] needle = tokenize(cs);
            ArrayList<Integer> values = new ArrayList<>();
            int count = sub_adapter.getCount();
            for (int i = 0; i < count; ++i) {
                String[] hay = tokenize(sub_adapter.getItemFilterPart(i));
                if (match(needle, hay)) {
                    values.add(i);
                }
            }

            FilterResults results = new FilterResults();
            results.count = values.size();
            results.values = values;
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            if (filterResults.values == null) {
                return;
            }

            ArrayList<Integer> values = (ArrayList<Integer>) filterResults.values;
            // The sub adapter may have shrunk while filtering ran; drop indices past its end.
            int count = sub_adapter.getCount();
            Iterator<Integer> i = values.iterator();
            while (i.hasNext()) {
                if (i.next() >= count) {
                    i.remove();
                }
            }
            filtered_data = values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Lowercases the text and splits it on runs of non-word characters, so "Box-12 East" gives
     * ["box", "12", "east"]; null stays null.
     */
    public static String[] tokenize(CharSequence cs) {
        return cs == null ? null : cs.toString().toLowerCase().split(SPLIT);
    }

    /**
     * Walks hay once, moving to the next needle word each time a hay word starts with it, so the
     * words must appear in order. For example, needle ["bo", "1"] against ["box", "12", "east"]
     * matches, but against ["12", "box"] it does not. A null needle matches everything.
     */
    public static boolean match(String[] needle, String[] hay) {
        if (needle == null) {
            return true;
        }
        int ret = 0;
        for (int i = 0; ret != needle.length && i != hay.length; ++i) {
            if (hay[i].startsWith(needle[ret])) {
                ++ret;
            }
        }
        return ret == needle.length;
    }
}
