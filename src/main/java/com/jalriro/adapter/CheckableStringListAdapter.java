/*
 * Shows the "label" of each JSON object in an array as a check box, one row per element; until
 * setData is called there are no rows.
 */
package com.jalriro.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnCheckBox;

import org.json.JSONArray;

public class CheckableStringListAdapter extends BaseAdapter {

    JSONArray items = null;

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int pos) {
        return items.optJSONObject(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        // Recycled views are reused as check boxes, so only the label is rebound, and the checked
        // state is left as it was.
        EnCheckBox checkbox = (EnCheckBox) (convertView == null ? new EnCheckBox(viewGroup.getContext()) : convertView);
        checkbox.setText(JsEnv.nonNullString(items.optJSONObject(pos), "label"));
        return checkbox;
    }

    public void setData(JSONArray data) {
        items = data;
        notifyDataSetChanged();
    }
}
