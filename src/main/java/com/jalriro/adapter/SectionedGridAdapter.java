/*
 * Shows an array of titled sections, each a grid built from its "cells", as one list with a header
 * per section. setData makes a GridAdapter for each section with the shared padding, click wrapper
 * and column setting, and records the section under the list row where it starts. Row lookups take
 * the nearest section at or before the row and forward to its grid adapter, with the row made
 * relative to that start. Header ids are the section start rows, so all rows of a section share
 * one header.
 */
package com.jalriro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnTextView;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionedGridAdapter extends EnBaseAdapter<JSONArray> {
	static class Section {
		final String title;
		final GridAdapter adapter;
		Section(final String title, GridAdapter adapter) {
			this.title = title;
			this.adapter = adapter;
		}
	}

	final int padding;
	final ClickTag.ClickTagWrapper on_click;
	final int nup;
	/**
	 * Keys are each section's first row. A section whose grid counts zero rows is stored at the
	 * same key as the next section and is replaced by it.
	 */
	final TreeMap<Integer, Section> row_to_section = new TreeMap<>();
	int row_count = 0;

	public SectionedGridAdapter(final int padding, final ClickTag.ClickTagWrapper on_click, final int nup) {
		this.padding = padding;
		this.on_click = on_click;
		this.nup = nup;
	}

	@Override
	public void setData(final JSONArray data) {
		row_count = 0;
		row_to_section.clear();
		for(int i = 0, i_max = data.length(); i < i_max; ++i) {
			JSONObject section_json = data.optJSONObject(i);

			GridAdapter adapter = new GridAdapter(padding, on_click, nup);
			adapter.setData(section_json.optJSONArray("cells"));
			// A missing "title" stays null, which later hides the header's contents.
			row_to_section.put(row_count, new Section(JsEnv.nullString(section_json, "title"), adapter));
			// The grid adapter's own count decides how many list rows this section takes.
			row_count += adapter.getCount();
		}

		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed here; rows are served only by the sections' grid adapters.
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getCount() {
		return row_count;
	}

	@Override
	public int getViewTypeCount() {
		return GridAdapter.viewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		Map.Entry<Integer, Section> adapter = row_to_section.floorEntry(position);
		return adapter.getValue().adapter.getItemViewType(position - adapter.getKey());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map.Entry<Integer, Section> adapter = row_to_section.floorEntry(position);
		return adapter.getValue().adapter.getView(position - adapter.getKey(), convertView, parent);
	}

	@Override
	public long getHeaderId(int position) {
		return row_to_section.floorKey(position);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.adapter_section_header, parent, false);
		}

		Map.Entry<Integer, Section> adapter = row_to_section.floorEntry(position);
		// A null title hides every child of the header rather than dropping the header, so a
		// reused header must have its children shown again in the other branch.
		if(adapter.getValue().title == null) {
			setChildrenVisibility((ViewGroup)convertView, View.GONE);
		}
		else {
			setChildrenVisibility((ViewGroup)convertView, View.VISIBLE);
			EnTextView textView = convertView.findViewById(R.id.page_entity_search_header);
			textView.setText(adapter.getValue().title);
		}

		return convertView;
	}

	static void setChildrenVisibility(ViewGroup viewGroup, int visibility) {
		for(int i = 0; i < viewGroup.getChildCount(); ++i) {
			viewGroup.getChildAt(i).setVisibility(visibility);
		}
	}
}
