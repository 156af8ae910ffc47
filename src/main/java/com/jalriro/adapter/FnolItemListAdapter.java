/*
 * Shows each entry of a JSONArray as a row with its label and picture count, and stores the row
 * object as the view's tag.
 */
package com.jalriro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FnolItemListAdapter extends BaseAdapter {
	/**
	 * Null until setData is called. Until then getCount reports 0, so no row is requested.
	 */
	JSONArray items = null;

	@Override
	public int getCount() {
		return items == null ? 0 : items.length();

	}

	@Override
	public Object getItem(int position) {
		return items.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row layout is inflated only when there is no recycled view to reuse.
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.page_fnol_item_list_item, parent, false);
		}
		JSONObject data_row = items.optJSONObject(position);

		EnTextView label = (EnTextView) convertView.findViewById(R.id.page_fnol_item_list_item_label);
		EnTextView picturecount = (EnTextView) convertView.findViewById(R.id.page_fnol_item_list_item_picturecount);

		// The tag lets a click handler read the row's JSON object from the view.
		convertView.setTag(data_row);
		label.setText(JsEnv.nonNullString(data_row, "label"));
		picturecount.setText(JsEnv.nonNullString(data_row, "pictures"));

		return convertView;
	}

	public void setData(JSONArray array) {
		this.items = array;
		this.notifyDataSetChanged();
	}
}
