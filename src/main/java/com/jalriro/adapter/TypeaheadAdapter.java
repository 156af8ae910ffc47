/*
 * Supplies typeahead suggestions from a JSONArray of objects, each shown by its "name" string in a
 * single text view. Each row view is tagged with its whole JSON object, so a selection handler can
 * get the full element, while getItem returns only the name. setData replaces the array and
 * refreshes the list.
 */
package com.jalriro.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypeaheadAdapter extends BaseAdapter {
	protected JSONArray data = null;
	protected LayoutInflater inflater = null;

	public TypeaheadAdapter(final LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public int getCount() {
		// Reports zero rows until setData is given an array; getItem and getView assume that it
		// has been set.
		return data == null ? 0 : data.length();
	}

	public Object getItem(int index) {
		return JsEnv.nonNullString(data.optJSONObject(index), "name");
	}

	public long getItemId(int index) {
		return index;
	}

	@SuppressLint("ViewHolder")
	public View getView(final int index, View view, final ViewGroup parent) {
		if(view == null) {
			view = inflater.inflate(R.layout.page_typeahead_item, parent, false);
		}

		JSONObject sibling_json = data.optJSONObject(index);
		String sibling_name = JsEnv.nonNullString(sibling_json, "name");

		// The inflated row layout is cast straight to a TextView, so its root view must be one.
		TextView text_view = (TextView)view;
		text_view.setText(sibling_name);
		// The tag carries the whole object for whoever handles the selection.
		text_view.setTag(sibling_json);

		return view;
	}

	public void setData(final JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

}
