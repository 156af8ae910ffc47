/*
 * Shows a list of structures below a header that carries a title, subtitle, action buttons and
 * contact buttons, plus a button for adding a structure. The fragment builds the ListView, its
 * header views and an adapter that turns each JSON item into a row tagged with a ClickTag. Taps
 * and long presses pass that row to a ClickTagWrapper bound to the page. Page methods run on the
 * UI thread and reach header views through ViewHolders, rebuilding button rows from JSON arrays
 * whose entries give icon, title, badge and event names.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.adapter.GridAdapter;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnLinearLayoutButton;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.util.IntentLauncher;
import com.jalriro.util.viewholder.ListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class StructuresPage extends BasePage {

	public static class StructuresPageFragment extends BaseFragment {
		ClickTag.ClickTagWrapper on_click = null;
		private StructuresPage parent = null;
		ListViewHolder<StructuresPageAdapter, JSONArray> list = new ListViewHolder<>();
		ViewHolder<LinearLayout> titles = new ViewHolder<>();
		ViewHolder<EnTextView> title = new ViewHolder<>();
		ViewHolder<EnTextView> subtitle = new ViewHolder<>();
		ViewHolder<LinearLayout> button_container = new ViewHolder<>();
		ViewHolder<LinearLayout> contactButtonContainer = new ViewHolder<>();

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The wrapper is created from parent on each view creation, so parent must already be
			// set; the page constructor does this.
			on_click = new ClickTag.ClickTagWrapper(parent);
			View main = inflater.inflate(R.layout.page_listview, container, false);
			ListView list_view = main.findViewById(R.id.page_listview);

			View header = inflater.inflate(R.layout.page_claim_header, list_view, false);
			list_view.addHeaderView(header);
			titles.setView(header.findViewById(R.id.page_claim_header_titles));
			title.setView(header.findViewById(R.id.page_claim_header_title));
			subtitle.setView(header.findViewById(R.id.page_claim_header_subtitle));
			button_container.setView(header.findViewById(R.id.page_claim_header_button_container));
			contactButtonContainer.setView(header.findViewById(R.id.page_claim_header_contact_buttons));

			// The add-structure button sits in a LinearLayout sized as a list row, with skipMedium
			// padding on every side.
			LinearLayout footer = new LinearLayout(getActivity());
			footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			EnButton2 button = new EnButton2(getActivity());
			button.setColor(EnButton2.Button2Color.primary);
			int button_padding = main.getContext().getResources().getDimensionPixelSize(R.dimen.skipMedium);
			footer.setPadding(button_padding, button_padding, button_padding, button_padding);
			footer.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			StructuresPageAdapter adapter = new StructuresPageAdapter();

			// This is added through addHeaderView after the claim header, so it sits between that
			// header and the first item.
			list_view.addHeaderView(footer);
			// The clicked row view is passed on; its tag, set in getView, carries the event names
			// and the item.
			list_view.setOnItemClickListener((a, b, c, d) -> on_click.onClick(b));
			// Returning true consumes the long press, so it does not also fire as a click.
			list_view.setOnItemLongClickListener((a, b, c, d) -> {
				on_click.onLongClick(b);
				return true;
			});
			list.setProgress(main.findViewById(R.id.page_listview_loading));
			list.setList(list_view, adapter);
			button.setText(getString(R.string.page_structures_add));
			button.setOnClickListener(__ -> parent.trigger("add-structure"));
			return main;
		}
	}

	/**
	 * Adapter over a JSONArray of structure objects; a null array shows as an empty list.
	 */
	public static class StructuresPageAdapter extends EnBaseAdapter<JSONArray> {
		JSONArray data;

		@Override
		public void setData(JSONArray data) {
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() { return data == null ? 0 : data.length(); }

		/**
		 * optJSONObject returns null for an entry that is not a JSON object.
		 */
		@Override
		public JSONObject getItem(int position) { return data.optJSONObject(position); }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is offered. Every field is rewritten
			// below, so a reused row keeps nothing from its old item.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.adapter_entity_list, parent, false);
			}
			TextView text = convertView.findViewById(R.id.page_entity_search_item_title);
			text.setText(JsEnv.nonNullString(getItem(position), "name"));

			EnThumbnail image = convertView.findViewById(R.id.page_entity_search_item_thumbnail);
			// 0 is a fully transparent color, so the thumbnail has no background color behind its
			// placeholder or picture.
			image.setBackgroundColor(0);
			image.setPlaceholder(GridAdapter.SubordinatePlaceholder.from(getItem(position)).getResourceId());
			image.setPicture(Picture.fromJSON(getItem(position).optJSONObject("picture")));

			// The tag pairs the item's "event" with the same name plus ":longpress", for example
			// "open" and "open:longpress", together with the item itself.
			convertView.setTag(new ClickTag(JsEnv.nonNullString(getItem(position), "event"), JsEnv.nonNullString(getItem(position), "event") + ":longpress", getItem(position)));

			return convertView;
		}
	}

	protected StructuresPageFragment fragment;

	public StructuresPage() {
		super();
		fragment = new StructuresPageFragment();
		fragment.parent = this;
	}

	@Override
	public BaseFragment getFragment() { return fragment; }

	/**
	 * Only the "data" array is shown; optJSONArray yields null when that key is missing or does
	 * not hold an array.
	 */
	public void setListData(JSONObject doc_list) {
		EventLoop.runOnUiThread(() -> {

			JSONArray arr = doc_list.optJSONArray("data");
			fragment.list.setData(arr);

		});
	}

	public void setDoneLoading() {
	}

	public void setButtons(JSONArray buttons) {
		EventLoop.runOnUiThread(() -> {
			fragment.button_container.withView(layout -> {
				Context context = layout.getContext();
				ContextCompat.getColor(context, R.color.enGray4);

				LayoutInflater inflater = LayoutInflater.from(context);

				// Old buttons are removed first, so each call replaces the row rather than
				// appending to it.
				layout.removeAllViews();


				for (int i = 0; i < buttons.length(); ++i) {
					JSONObject obj = buttons.optJSONObject(i);

					EnLinearLayoutButton button = (EnLinearLayoutButton) inflater.inflate(R.layout.page_claim_header_button, layout, false);
					ImageView image = button.findViewById(R.id.page_claim_header_button_icon);
					EnTextView text = button.findViewById(R.id.page_claim_header_button_label);
					// The icon name must match a ClaimPage.ButtonIcon constant. Otherwise
					// Enum.valueOf throws IllegalArgumentException and the remaining buttons are
					// not built.
					image.setImageResource(ClaimPage.ButtonIcon.valueOf(JsEnv.nonNullString(obj, "icon")).getResourceID());
					ViewHolder.setTextHelper(text, JsEnv.nonNullString(obj, "title"));

					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)image.getLayoutParams();

					EnTextView badge = button.findViewById(R.id.claim_header_document_count_badge);
					// A non-empty "badge" shows the badge and moves the icon to the bottom left.
					// An empty or missing one hides the badge and centres the icon horizontally.
					if (JsEnv.nonNullString(obj, "badge").length() > 0) {
						badge.setText(JsEnv.nonNullString(obj, "badge"));
						badge.setVisibility(View.VISIBLE);
						params.gravity = Gravity.BOTTOM | Gravity.LEFT;
					}
					else {
						badge.setVisibility(View.GONE);
						params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					}

					button.setOnClickListener(__ -> trigger(JsEnv.nonNullString(obj, "event")));

					// A width of zero with weight 1 gives every button an equal share of the row;
					// for example, four buttons each get a quarter.
					layout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.f));
				}

			});
		});
	}

	public void setHeader(JSONObject details) {
		EventLoop.runOnUiThread(() -> {
			// Title and subtitle are filled in from within the titles container's callback, using
			// empty strings for missing keys.
			fragment.titles.withView(view -> {
				fragment.title.withView(title -> ViewHolder.setTextHelper(title, JsEnv.nonNullString(details, "title")));

				fragment.subtitle.withView(subtitle -> ViewHolder.setTextHelper(subtitle, JsEnv.nonNullString(details, "subtitle")));
			});
		});
	}

	public void setContactButtons(JSONArray buttons) {
		EventLoop.runOnUiThread(() -> {
			fragment.titles.withView(layout -> {
				// With no contact buttons the titles and subtitle are centred; with any, they are
				// aligned left.
				if (buttons.length() == 0) {
					layout.setGravity(Gravity.CENTER);
				} else {
					layout.setGravity(Gravity.LEFT);
				}
			});

			fragment.subtitle.withView(layout -> {
				if (buttons.length() == 0) {
					layout.setGravity(Gravity.CENTER);
				} else {
					layout.setGravity(Gravity.LEFT);
				}
			});

			fragment.contactButtonContainer.withView(layout -> {
				layout.removeAllViews();

				// An empty array hides the container after clearing it, so no stale buttons remain
				// visible.
				if (buttons.length() == 0) {
					layout.setVisibility(View.GONE);
					return;
				} else {
					layout.setVisibility(View.VISIBLE);
				}

				LayoutInflater inflater = LayoutInflater.from(layout.getContext());

				for (int i = 0; i < buttons.length(); ++i) {
					JSONObject obj = buttons.optJSONObject(i);
					EnLinearLayoutButton button = (EnLinearLayoutButton) inflater.inflate(R.layout.claim_header_contact_button, layout, false);

					ImageView image = button.findViewById(R.id.page_claim_header_contact_button_icon);
					// Icons are tinted white. The name must match a ClaimPage.ContactButtonIcon
					// constant, or valueOf throws.
					image.setColorFilter(ContextCompat.getColor(layout.getContext(), R.color.enWhite));

					image.setImageResource(ClaimPage.ContactButtonIcon.valueOf(JsEnv.nonNullString(obj, "icon")).getResourceID());
					button.setOnClickListener(__ -> trigger(JsEnv.nonNullString(obj, "event")));
					layout.addView(button);
				}
			});
		});
	}

	/**
	 * Unlike the setters, these run on the calling thread, and getActivity returns null when the
	 * fragment is not attached.
	 */
	public void launchMap(String address) {
		IntentLauncher.launchMap(fragment.getActivity(), address);
	}

	public void launchPhone(String phone) {
		IntentLauncher.launchPhone(fragment.getActivity(), phone);
	}

	public void launchEmail(String email) {
		IntentLauncher.launchEmail(fragment.getActivity(), email);
	}
}
