/*
 * Feeds a sticky-header list from one JSON array: a home row first, then asset rows grouped under
 * room headers. setData flattens the array into parallel lists, and getView, getHeaderView and
 * getHeaderId read those lists by position. Position 0 is always the home row, and position p > 0
 * maps to assetsData index p - 1. CheckListRowType builds and fills the row views, and every click
 * goes to the one listener passed in.
 */
package com.jalriro.adapter.checklist;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalriro.jsenv.JsEnv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CheckListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	
	private LayoutInflater inflater;
	
	private View.OnClickListener onclick;
	
	private JSONObject homeData = null;
	
	private List<JSONObject> roomsData = new ArrayList<JSONObject>();
	
	private List<JSONObject> assetsData = new ArrayList<JSONObject>();
	
	/**
	 * Parallel to assetsData: for each asset row, the roomsData index of the room it sits under.
	 */
	private List<Integer> roomIdxMapping = new ArrayList<Integer>();
	
	/**
	 * Maps a room id to the list position of that room's first row.
	 */
	private SparseIntArray roomIdPositionMapping = new SparseIntArray();
	
	public CheckListAdapter(LayoutInflater inflater, View.OnClickListener onclick) {
		this.inflater = inflater;
		this.onclick = onclick;
	}

	@Override
	public int getCount() {
		// The extra 1 is the home row.
		return 1 + assetsData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	public JSONObject getAssetData(int position) {
		return assetsData.get(position);
	}
	
	/**
	 * Takes an assetsData index, not a list position.
	 */
	private int getRoomIndex(int position) {
		return roomIdxMapping.get(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return CheckListRowType.COUNT;
	}
	
	/**
	 * The returned ordinals stay below getViewTypeCount, so a recycled convertView always has the
	 * layout of the requested row.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return CheckListRowType.home.ordinal();
		} else {
			return CheckListRowType.asset.ordinal();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckListRowType type;
		View view = convertView;
		
		if (position == 0) {
			type = CheckListRowType.home;
			if (view == null) {
				view = type.instantiate(inflater, parent);
			}
			type.convert(inflater, view, homeData, onclick);
		} else {
			JSONObject data = getAssetData(position - 1);
			type = CheckListRowType.asset;
			if (view == null) {
				view = type.instantiate(inflater, parent);
			}
			type.convert(inflater, view, data, onclick);
		}
		
		return view;
	}
	
	/**
	 * Example: [home, room id 5, a1, a2, room id 7] gives assetsData [a1, a2, null] and
	 * roomIdxMapping [0, 0, 1]. Room id 5 maps to position 1 and id 7 to position 3. The list
	 * positions are 0 home, 1 a1, 2 a2 and 3 the placeholder under room 7.
	 */
	public void setData(JSONArray data) {
		homeData = data.optJSONObject(0);
		
		roomsData.clear();
		assetsData.clear();
		roomIdxMapping.clear();
		roomIdPositionMapping.clear();
		
		for (int i = 1; i < data.length(); ++i) {
			JSONObject obj = data.optJSONObject(i);
			if (JsEnv.nonNullString(obj, "type").equals("asset")) {
				assetsData.add(obj);
				roomIdxMapping.add(roomsData.size() - 1);
			} else {
				roomsData.add(obj);
				// The +1 skips the home row, so this is the position the room's next row will
				// take, whether its first asset or its placeholder.
				roomIdPositionMapping.put(obj.optInt("id"), assetsData.size() + 1);
				// A room without assets gets a null placeholder row so its header is still shown
				if (i + 1 == data.length() || JsEnv.nonNullString(data.optJSONObject(i + 1), "type").equals("room")) {
					assetsData.add(null);
					roomIdxMapping.add(roomsData.size() - 1);
				}
			}
		}
		
		notifyDataSetChanged();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = CheckListRowType.room.instantiate(inflater, parent);
		}
		// Position 0 is the home row, which belongs to no room, so the header's first child is
		// hidden there and shown again when the view is reused.
		View child = ((ViewGroup) view).getChildAt(0);
		if (position == 0) {
			child.setVisibility(View.GONE);
		} else {
			child.setVisibility(View.VISIBLE);
			CheckListRowType.room.convert(inflater, view, roomsData.get(getRoomIndex(position - 1)), onclick);
		}
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows of the same room share an id, which groups them under one header; home gets 0 and
		// rooms start at 1.
		return position == 0 ? 0 : 1 + getRoomIndex(position - 1);
	}
	
	public int getRoomPosition(JSONObject obj) {
		// SparseIntArray returns 0 for an unknown id, which is the home row's position.
		return roomIdPositionMapping.get(obj.optInt("id"));
	}

}
