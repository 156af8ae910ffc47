/*
 * Flattens an array of sections into one list with a sticky header per section. setData reads each
 * section's label, optional button object and item array using configurable keys, gives the items
 * to a child adapter made by the factory, and records the section under the list row where it
 * starts. Row lookups find the section starting at or before the row and forward to its child
 * adapter, with the row made relative to the section's start.
 */
package com.jalriro.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnTextView;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionAdapter<T extends EnBaseAdapter<JSONArray>> extends EnBaseAdapter<JSONArray> {
	/**
	 * Supplies one child adapter per section; its view type count is used for the whole list, so
	 * every child adapter must stay within that range.
	 */
	public interface AdapterFactory<A extends EnBaseAdapter<JSONArray>> {
		A createAdapter();
		int getViewTypeCount();
	}

	static class Section<A extends EnBaseAdapter<JSONArray>> {
		final String label;
		final JSONObject button;
		final JSONArray items;
		final A adapter;

		Section(AdapterFactory<A> factory, String label, JSONObject button, JSONArray items) {
			this.label = label;
			this.button = button;
			this.items = items;
			adapter = factory.createAdapter();
			adapter.setData(items);
		}

		private boolean hasHeader() {
			// A header is shown when there is a non-empty label or a button.
			return !TextUtils.isEmpty(label) || button != null;
		}
	}

	final BasePage page;
	final AdapterFactory<T> factory;
	private final String labelKey;
	private final String buttonKey;
	private final String itemKey;
	/**
	 * Keys are the first row of each section, kept sorted so floorEntry can map any row to its
	 * section.
	 */
	private TreeMap<Integer, Section<T>> sections_by_row = new TreeMap<>();
	private int row_count = 0;

	public SectionAdapter(final String labelKey, final String buttonKey, final String itemKey, final BasePage page, AdapterFactory<T> factory) {
		this.labelKey = labelKey;
		this.buttonKey = buttonKey;
		this.itemKey = itemKey;
		this.page = page;
		this.factory = factory;
	}

	@Override
	public void setData(final JSONArray data) {
		sections_by_row.clear();
		row_count = 0;
		for(int i = 0, i_max = data.length(); i < i_max; ++i) {
			Section<T> section = createSection(data.optJSONObject(i));
			// Sections with a missing or empty item array get no rows and are left out of the map.
			// For example, item counts 3, 0 and 2 give keys 0 and 3 and a count of 5, and row 4
			// then maps to the section at key 3 as its child row 1.
			if(section.items != null && section.items.length() > 0) {
				sections_by_row.put(row_count, section);
				row_count += section.items.length();
			}
		}

		notifyDataSetChanged();
	}

	Section createSection(final JSONObject section_json) {
		return new Section<>(factory, JsEnv.nonNullString(section_json, labelKey), section_json.optJSONObject(buttonKey), section_json.optJSONArray(itemKey));
	}

	@Override
	public int getCount() {
		return row_count;
	}

	@Override
	public int getViewTypeCount() {
		return factory.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		Map.Entry<Integer, Section<T>> row = getItem(position);
		return row.getValue().adapter.getItemViewType(position - row.getKey());
	}

	@Override
	public Map.Entry<Integer, Section<T>> getItem(int position) {
		// Returns the map entry, not a list element: its key is the section's start row and its
		// value is the section.
		return sections_by_row.floorEntry(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map.Entry<Integer, Section<T>> row = getItem(position);
		return row.getValue().adapter.getView(position - row.getKey(), convertView, parent);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View header = null;

		// A header view offered for reuse is taken as is, so every field below must be reset for
		// the current section.
		if(convertView != null) {
			header = convertView;
		}
		else {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			header = inflater.inflate(R.layout.adapter_section_header, parent, false);
		}

		View content = header.findViewById(R.id.adapter_section_header_content);
		Section<T> section = getItem(position).getValue();
		if(section.hasHeader()) {
			content.setVisibility(View.VISIBLE);
			EnTextView textView = header.findViewById(R.id.page_entity_search_header);
			textView.setText(section.label);

			EnTextView button = header.findViewById(R.id.page_inbox_header_button);
			final JSONObject button_json = section.button;
			if(button_json != null) {
				button.setVisibility(View.VISIBLE);
				button.setText(JsEnv.nonNullString(button_json, "label"));
				button.setOnClickListener((v) -> page.trigger(JsEnv.nonNullString(button_json, "event")));
			}
			else {
				// Hidden and unwired so a reused header does not show the previous section's
				// button.
				button.setVisibility(View.GONE);
				button.setOnClickListener(null);
			}
		}
		else {
			content.setVisibility(View.GONE);
		}

		return header;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row of a section shares the section's start row as its header id, which groups
		// those rows under one header.
		return getItem(position).getKey();
	}
}
