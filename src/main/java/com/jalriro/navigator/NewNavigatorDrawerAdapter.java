/*
 * Turns a JSON array of drawer sections into RecyclerView rows and binds each row to its views.
 * setData flattens the sections into one list, getItemViewType picks a row kind from each object's
 * keys, and onCreateViewHolder turns that ordinal back into an ItemType to inflate the matching
 * layout. onBindViewHolder routes each row to setHeader, setItem or setButton, and item and button
 * rows share setButton for title, icon and click callback. Until setData runs the list is null and
 * the adapter reports zero rows.
 */
package com.jalriro.navigator;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseRecyclerViewAdapter;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class NewNavigatorDrawerAdapter extends EnBaseRecyclerViewAdapter<JSONArray, RecyclerView.ViewHolder> {
	/**
	 * Flat row list built by setData, indexed by adapter position; a section with a header appears
	 * as its own row, followed by the objects of its items array.
	 */
	private List<JSONObject> data = null;

	// -- Public Methods -----------------------------------------------------

	@Override
	public void setData(JSONArray sections) {
		// flattens the drawer sections into a list of items
		data = new ArrayList<>();
		// A null array still leaves an empty list rather than null, so getItemCount returns 0 and
		// the previous rows disappear after the refresh below.
		if (sections != null) {
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.optJSONObject(i);
				if (section == null) continue;
				// The section object itself serves as the header row, so a section without a
				// header key adds only its items. Example: [{header:"A", items:[x,y]},
				// {items:[z]}] gives the rows A, x, y, z.
				if (!section.isNull("header")) {
					data.add(section);
				}
				if (!section.isNull("items")) {
					JSONArray sectionItems = section.optJSONArray("items");
					for (int j = 0; j < sectionItems.length(); j++) {
						data.add(sectionItems.optJSONObject(j));
					}
				}
			}
		}

		// The list is rebuilt from scratch with no per-row change tracking, so the whole adapter
		// is refreshed.
		this.notifyDataSetChanged();
	}

	// RecyclerView.Adapter

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// viewType is the ItemType ordinal returned by getItemViewType, so indexing the cached
		// values array recovers the constant that knows its layout.
		return ItemType.values[viewType].createViewHolder(parent);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The holder was created by onCreateViewHolder from this same ordinal, which is what makes
		// the casts in each branch hold.
		ItemType type = ItemType.values[getItemViewType(position)];
		JSONObject item = data.get(position);
		if (type == ItemType.Header) {
			setHeader((NewNavigatorDrawerAdapter.HeaderHolder) holder, item);
		} else if (type == ItemType.Item) {
			setItem((NewNavigatorDrawerAdapter.ItemHolder) holder, item);
		} else {
			NewNavigatorDrawerAdapter.ButtonHolder buttonHolder = (NewNavigatorDrawerAdapter.ButtonHolder) holder;
			// Button rows get only title, icon and click wiring; the active highlight is applied
			// to Item rows alone.
			setButton(buttonHolder.itemView, buttonHolder.label, buttonHolder.icon, item);
		}
	}

	@Override
	public int getItemCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Header is checked first, so an object with both a header and type "button" becomes a
		// Header row. A missing type, or any type other than "button", gives an Item row.
		JSONObject item = data.get(position);
		return !item.isNull("header") ? ItemType.Header.ordinal() :
		(!item.isNull("type") && JsEnv.nonNullString(item, "type").equals("button")) ? ItemType.Button.ordinal() :
		ItemType.Item.ordinal();
	}

	// -- Private Methods ----------------------------------------------------

	private void setHeader(@NonNull HeaderHolder holder, JSONObject header) {
		// Reads the same "header" key whose presence made this row a Header in getItemViewType.
		String titleStr = JsEnv.nonNullString(header, "header");
		holder.titleView.setText(titleStr);
	}

	private void setItem(@NonNull ItemHolder holder, @NonNull JSONObject item) {
		// Title, icon and callback are bound first through the shared setButton, then the colours
		// below depend on the "active" flag, which defaults to false.
		setButton(holder.itemView, holder.title, holder.icon, item);

		Resources resources = holder.itemView.getContext().getResources();
		// Both branches set the background, chevron, icon and title colours, so a recycled holder
		// does not keep the orange highlight of a row it showed before.
		if (item.optBoolean("active", false)) {
			int primaryHighlightColor = resources.getColor(R.color.enOrange);
			holder.itemView.setBackgroundColor(resources.getColor(R.color.enExtraExtraLightOrange));
			holder.chevron.setColorFilter(resources.getColor(R.color.enExtraLightOrange));
			holder.icon.setColorFilter(primaryHighlightColor);
			holder.title.setTextColor(primaryHighlightColor);
		} else {
			holder.itemView.setBackgroundColor(resources.getColor(R.color.enWhite));
			holder.chevron.setColorFilter(null);
			holder.icon.setColorFilter(null);
			holder.title.setTextColor(resources.getColor(R.color.enBlack));
		}
	}

	/**
	 * Binds title, optional left icon and optional click callback onto the given views; used by
	 * both Item rows (with the holder's title view) and Button rows (with the label view).
	 */
	private void setButton(@NonNull View rootView, @NonNull EnTextView label, @NonNull ImageView icon, @NonNull JSONObject buttonDefinition) {
		if (!buttonDefinition.isNull("title")) {
			String titleStr = JsEnv.nonNullString(buttonDefinition, "title");
			label.setText(titleStr);
		}

		if (!buttonDefinition.isNull("left_icon")) {
			String iconName = JsEnv.nonNullString(buttonDefinition, "left_icon");
			icon.setVisibility(View.VISIBLE);
			// iconName must equal a DrawerIcon constant name exactly, e.g. "settings" gives
			// ic_settings; Enum.valueOf throws IllegalArgumentException for any other string.
			icon.setImageResource(DrawerIcon.valueOf(iconName).getResourceID());
		} else {
			icon.setVisibility(View.GONE);
		}

		if (!buttonDefinition.isNull("callback")) {
			// A recycled view may still carry the tag of the row it showed before, so that tag
			// goes through disposeThunk before this row's tag replaces it.
			NewNavigator.NavigatorButtonTag.disposeThunk(rootView);
			final Thunk callback = JsEnv.nullThunk(buttonDefinition, "callback");
			rootView.setTag(new NewNavigator.NavigatorButtonTag(callback));
			// The tag holds the same thunk the listener runs, which is what a later disposeThunk
			// call on this view receives.
			rootView.setOnClickListener(view -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, callback));
		} else {
			// Clearing the tag and listener stops a recycled view from running a previous row's
			// callback when tapped.
			NewNavigator.NavigatorButtonTag.disposeThunk(rootView);
			rootView.setTag(null);
			rootView.setOnClickListener(null);
		}
	}

	// -- Private Classes ----------------------------------------------------

	private static class HeaderHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		HeaderHolder(View rootView) {
			super(rootView);
			titleView = rootView.findViewById(R.id.navigator_drawer_header_title);
		}
	}

	/**
	 * Views of an Item row, looked up once per holder; the chevron is only tinted, in setItem.
	 */
	private static class ItemHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final EnTextView title;
		final ImageView chevron;

		ItemHolder(View rootView) {
			super(rootView);
			icon = rootView.findViewById(R.id.navigator_drawer_item_icon);
			title = rootView.findViewById(R.id.navigator_drawer_item_title);
			chevron = rootView.findViewById(R.id.navigator_drawer_item_chevron);
		}
	}

	/**
	 * Button rows have no chevron, so only the icon and label are held.
	 */
	private static class ButtonHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final EnTextView label;

		ButtonHolder(View rootView) {
			super(rootView);
			icon = rootView.findViewById(R.id.navigator_drawer_button_icon);
			label = rootView.findViewById(R.id.navigator_drawer_button_label);
		}
	}

	/**
	 * Row kinds; each constant inflates its own layout, and its ordinal is the view type number
	 * passed through RecyclerView.
	 */
	private enum ItemType {
		Header {
			@Override
			RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
				LayoutInflater inflator = LayoutInflater.from(parent.getContext());
				// Inflated with the parent for layout parameters but not attached, since
				// RecyclerView attaches holder views itself.
				return new NewNavigatorDrawerAdapter.HeaderHolder(inflator.inflate(R.layout.navigator_drawer_header, parent, false));
			}
		},
		Item {
			@Override
			RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
				LayoutInflater inflator = LayoutInflater.from(parent.getContext());
				return new NewNavigatorDrawerAdapter.ItemHolder(inflator.inflate(R.layout.new_navigator_drawer_item, parent, false));
			}
		},
		Button {
			@Override
			RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
				LayoutInflater inflator = LayoutInflater.from(parent.getContext());
				return new NewNavigatorDrawerAdapter.ButtonHolder(inflator.inflate(R.layout.new_navigator_drawer_button, parent, false));
			}
		};

		/**
		 * values() returns a fresh array on each call, so one copy is kept for the per-row lookups
		 * in onCreateViewHolder and onBindViewHolder.
		 */
		final static ItemType[] values = ItemType.values();

		abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);
	}

	/**
	 * Maps "left_icon" strings to drawables by constant name; property_claim and home both resolve
	 * to ic_home.
	 */
	private enum DrawerIcon {
		inbox {
			@Override
			int getResourceID() {
				return R.drawable.ic_inbox;
			}
		},
		inspection {
			@Override
			int getResourceID() {
				return R.drawable.ic_inspection;
			}
		},
		logout {
			@Override
			int getResourceID() {
				return R.drawable.ic_logout;
			}
		},
		property_claim {
			@Override
			int getResourceID() {
				return R.drawable.ic_home;
			}
		},
		settings {
			@Override
			int getResourceID() {
				return R.drawable.ic_settings;
			}
		},
		support {
			@Override
			int getResourceID() {
				return R.drawable.ic_help_support;
			}
		},
		auto_claim {
			@Override
			int getResourceID() {
				return R.drawable.ic_auto;
			}
		},
		home {
			@Override
			int getResourceID() {
				return R.drawable.ic_home;
			}
		},
		xact_import {
			@Override
			int getResourceID() {
				return R.drawable.drawer_import;
			}
		};

		abstract int getResourceID();
	}
}
