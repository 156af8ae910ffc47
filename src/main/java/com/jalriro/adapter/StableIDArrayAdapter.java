package com.jalriro.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnReorderableListView;
import com.jalriro.ui.EnTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Stable ID JSONArrayAdapter
 *
 * Extends the JSONArrayAdapter to provide the addtional functionality of giving stable ids to
 * all the array elements.
 *
 */
public class StableIDArrayAdapter extends JSONArrayAdapter {
	public StableIDArrayAdapter() {
		super(null);
	}

	public StableIDArrayAdapter(String value_key) {
		super(value_key);
	}

	protected JSONArray data;

	public static final int INVALID = -1;

	/**
	 * Ids are the positions from the last setData. Each object keeps its id after swaps: for [A,
	 * B, C], swap(0, 2) gives [C, B, A], and getItemId(0) is 2.
	 */
	HashMap<JSONObject, Integer> IDMap = new HashMap<>();

	/**
	 * @param data A JSONArray of data to display
	 */
	@Override
	public void setData(JSONArray data) {
		super.setData(data);

		IDMap.clear();
		this.data = data;

		for (int i = 0; i < this.data.length(); i++) {
			JSONObject tmp = data.optJSONObject(i);
			IDMap.put(tmp, i);
		}
	}

	/**
	 * Get stable ID for a given element
	 *
	 * @param position The element position in the underlying JSON Array
	 * @return A long that represent a stable ID for the underlying JSONObject
	 */
	@Override
	public long getItemId(int position) {
		// Positions outside the array return INVALID (-1).
		if (position < 0 || position >= IDMap.size()) return INVALID;

		JSONObject item = data.optJSONObject(position);
		int i = IDMap.get(item);
		return i;
	}

	/**
	 * Reorder elements in JSON Array. Simply swaps the positions of two elements.
	 *
	 * @param i First element to move
	 * @param j Second element to move
	 */
	public void swap(int i, int j) {
		// swap only reorders data and does not call notifyDataSetChanged.
		Object tmp = data.opt(i);
		try {
			data.put(i, data.opt(j));
			data.put(j, tmp);
		} catch (JSONException e) {
			Log.e("StableIDArrayAdapter", "Error", e);
		}
	}

	/**
	 * Gets a view in order to display data element.
	 * @param index The position of the data element represented by the view
	 * @param view The view to populate
	 * @param parent The parent of the view
	 * @return view populated with data element.
	 */
	@Override
	public View getView(int index, View view, final ViewGroup parent) {
		if (view == null) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.page_reorder_list_item, parent, false);
		}

		EnTextView name = (EnTextView) view.findViewById(R.id.page_reorder_name);
		View handle = view.findViewById(R.id.page_reorder_handle);
		// The parent must be an EnReorderableListView. Pressing the handle starts a drag, and all
		// handle touches are consumed.
		handle.setOnTouchListener((final View v1, MotionEvent event) -> {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				((EnReorderableListView) parent).startDrag();
			}
			return true;
		});

		// INVISIBLE rather than GONE keeps the handle's space, so names stay aligned across rows.
		handle.setVisibility(isEnabled(index) ? View.VISIBLE : View.INVISIBLE);

		JSONObject info = getJSON(index);
		name.setText(JsEnv.nonNullString(info, "name"));
		return view;
	}

	/**
	 * Has stable ids since each element keeps the id it was given in setData, even after swaps.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
}
