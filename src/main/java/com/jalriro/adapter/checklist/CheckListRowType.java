/*
 * Builds and fills the checklist's row views: each constant inflates its own layout in instantiate
 * and binds a JSON object to it in convert. The shared convert, used by home and asset, sets the
 * label, thumbnail, click tag and a list of attribute rows. It calls back into the attribute
 * constant for each field. Constants override convert, getEvent and getThumbnailPlaceholder to
 * change that behaviour. The adapter uses ordinals as view types, so COUNT has to stay the number
 * of constants.
 */
package com.jalriro.adapter.checklist;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnThumbnail;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CheckListRowType {
	attribute {
		@Override
		public View instantiate(LayoutInflater inflater, ViewGroup parent) {
			return inflater.inflate(R.layout.page_checklist_row_attribute, parent, false);
		}
		@Override
		public void convert(LayoutInflater inflater, View view, JSONObject data, View.OnClickListener onclick) {
			TextView text = (TextView) view.findViewById(R.id.page_checklist_row_attribute_label);
			text.setText(JsEnv.nonNullString(data, "label"));
			
			ImageView image = (ImageView) view.findViewById(R.id.page_checklist_row_attribute_mark);
			// The mark string must be exactly the name of a CheckListRowMark constant, since
			// valueOf throws IllegalArgumentException otherwise.
			image.setImageResource(CheckListRowMark.valueOf(JsEnv.nonNullString(data, "mark")).getResource());
		}
	},
	home {
		@Override
		public int getThumbnailPlaceholder() {
			return R.drawable.placeholder_home_small;
		}
		@Override
		public String getEvent() {
			return "home-click";
		}
		@Override
		public View instantiate(LayoutInflater inflater, ViewGroup parent) {
			return inflater.inflate(R.layout.page_checklist_row_home, parent, false);
		}
	},
	room {
		@Override
		public View instantiate(LayoutInflater inflater, ViewGroup parent) {
			return inflater.inflate(R.layout.page_checklist_row_room, parent, false);
		}
		@Override
		public void convert(LayoutInflater inflater, View view, JSONObject data, View.OnClickListener onclick) {
			TextView text = (TextView) view.findViewById(R.id.page_checklist_row_room_label);
			text.setText(JsEnv.nonNullString(data, "label"));
			
			Button button = (Button) view.findViewById(R.id.page_checklist_row_room_button);
			button.setText(JsEnv.nonNullString(data, "button"));
			// The tag lets the one shared listener tell a room click, and which room, apart from
			// other clicks.
			button.setTag(new ClickTag("room-click", data));
			button.setOnClickListener(onclick);
		}
	},
	asset {
		@Override
		public int getThumbnailPlaceholder() {
			return R.drawable.placeholder_asset_small;
		}
		@Override
		public String getEvent() {
			return "asset-click";
		}
		@Override
		public View instantiate(LayoutInflater inflater, ViewGroup parent) {
			return inflater.inflate(R.layout.page_checklist_row_asset, parent, false);
		}
		@Override
		public void convert(LayoutInflater inflater, View view, JSONObject data, View.OnClickListener onclick) {
			// A null here is the adapter's placeholder for a room without assets; hiding it leaves
			// only the header, and setting VISIBLE undoes that when the view is reused for a real
			// asset.
			if (data == null) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				super.convert(inflater, view, data, onclick);
			}
		}
	},
	divider {
		@Override
		public View instantiate(LayoutInflater inflater, ViewGroup parent) {
			return inflater.inflate(R.layout.page_checklist_row_divider, parent, false);
		}
		// Nothing to bind; a divider shows no data.
		@Override
		public void convert(LayoutInflater inflater, View view, JSONObject data, View.OnClickListener onclick) {
		
		}
	};
	
	/**
	 * Five with the current constants; the adapter reports it as its view type count.
	 */
	public static final int COUNT = values().length;
	
	public abstract View instantiate(LayoutInflater inflater, ViewGroup parent);
	
	public void convert(LayoutInflater inflater, View view, JSONObject data, View.OnClickListener onclick) {
		TextView text = (TextView) view.findViewById(R.id.page_checklist_row_label);
		text.setText(JsEnv.nonNullString(data, "label"));
		// Views are reset on each bind: italic only when label_placeholder is true, and any
		// compound drawables removed.
		text.setTypeface(data.optBoolean("label_placeholder", false) ? Typeface.defaultFromStyle(Typeface.ITALIC) : Typeface.DEFAULT);
		text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		text.setCompoundDrawablePadding(0);
		
		EnThumbnail thumbnail = (EnThumbnail) view.findViewById(R.id.page_checklist_row_thumbnail);
		thumbnail.setPlaceholder(getThumbnailPlaceholder());
		JSONObject pictureAttrs = data.optJSONObject("picture");
		thumbnail.setPicture(pictureAttrs == null ? null : new Picture(pictureAttrs));
		
		String event = getEvent();
		View main = view.findViewById(R.id.page_checklist_row);
		// Only constants that return an event, home and asset, get a click target.
		if (event != null) {
			main.setTag(new ClickTag(event, data));
			main.setOnClickListener(onclick);
		}
		
		LinearLayout fields = (LinearLayout) view.findViewById(R.id.page_checklist_row_fields);
		
		// Attribute child views are reused: the container grows to the field count but never
		// shrinks, and extra children are hidden. Example: 2 children and 4 fields adds 2 views,
		// while 5 children and 3 fields adds none and hides the last 2.
		JSONArray fieldsData = data.optJSONArray("fields");
		int numFields = fieldsData.length();
		int numChildren = fields.getChildCount();
		int diff = numFields - numChildren;
		for (int i = 0; i < diff; ++i) {
			fields.addView(attribute.instantiate(inflater, fields));
		}
		numChildren = fields.getChildCount();
		for (int i = 0; i < numChildren; ++i) {
			View child = fields.getChildAt(i);
			if (i < numFields) {
				JSONObject fieldData = fieldsData.optJSONObject(i);
				child.setVisibility(View.VISIBLE);
				attribute.convert(inflater, child, fieldData, onclick);
			} else {
				child.setVisibility(View.GONE);
			}
		}
	}
	
	public String getEvent() {
		return null;
	}
	
	/**
	 * 0 means no placeholder drawable; only home and asset supply one.
	 */
	public int getThumbnailPlaceholder() {
		return 0;
	}

}
