/*
 * Lists vaults in a sticky-header list, one header per vault and one row per box. setVaults hands
 * the JSON to the fragment's list holder on the UI thread; the adapter flattens vaults into rows,
 * and scrollToVault uses the same flattening to find a vault's first row. Header buttons and box
 * rows share one listener built from the page, and their tags carry "vault-select" or "box-select"
 * with the matching JSON. The three toolbar buttons trigger fixed events directly.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.StickyListViewHolder;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VaultListPage extends BasePage {

	VaultListFragment fragment = new VaultListFragment();

	public VaultListPage() {
		fragment.parent = this;
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	public void setVaults( JSONArray vaults ) {
		EventLoop.runOnUiThread(() -> fragment.list.setData(vaults));
	}

	public void scrollToVault( long vault_id ) {
		EventLoop.runOnUiThread(() -> {
			/* Get our adapter to localize the element */
			VaultListAdapter adapter = fragment.list.getAdapter();
			if ( adapter == null )
				return;
			// vault_id is read as the vault's position in the last setVaults array and narrowed to
			// int; an out-of-range position yields null and no scroll.
			Integer row = adapter.getVaultRow((int)vault_id);
			if ( row == null )
				return;
			/* Get our list widget */
			StickyListHeadersListView list = fragment.list.getList();
			if ( list == null )
				return;
			/* Request that the view move */
			list.smoothScrollToPositionFromTop(row,0);
		});
	}

	static public class VaultListFragment extends BaseFragment {

		VaultListPage parent = null;

		/**
		 * Exists before any view, so the page can hand it data at any time; onCreateView attaches
		 * the progress view, list and adapter, and onDestroyView calls destroy on it.
		 */
		StickyListViewHolder<VaultListAdapter,JSONArray> list = new StickyListViewHolder<>();

		public VaultListFragment() {}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View rtn = inflater.inflate(R.layout.page_vault_list,container,false);

			rtn.findViewById(R.id.page_vault_list_button_jump)
				.setOnClickListener( v -> this.parent.trigger("jump-to-vault"));
			rtn.findViewById(R.id.page_vault_list_button_find_box)
				.setOnClickListener( v -> this.parent.trigger("find-box"));
			rtn.findViewById(R.id.page_vault_list_create_vault)
				.setOnClickListener( v -> this.parent.trigger("new-vault"));

			// A new adapter is built per view; its click wrapper uses parent, which the page
			// constructor sets before any view exists.
			list
				.setProgress(rtn.findViewById(R.id.page_vault_list_loading))
				.setList(
					(StickyListHeadersListView)rtn.findViewById(R.id.page_vault_list_listview),
					new VaultListAdapter(new ClickTag.ClickTagWrapper(parent))
				);
			list.getList().setFastScrollEnabled(true);
			list.getList().setFastScrollAlwaysVisible(true);

			return rtn;

		}

		public void onDestroyView() {
			super.onDestroyView();
			list.destroy();
		}

	}

	/* Adapter */

	public static class VaultListAdapter extends EnBaseAdapter<JSONArray> implements StickyListHeadersAdapter {

		enum ViewType {
			vault,
			nothing,
		}

		static int VIEW_TYPE_COUNT = ViewType.values().length;

		/**
		 * Holds one vault's JSON and its "boxes" array, read once when data is set.
		 */
		static class Vault {
			JSONObject spec;
			JSONArray boxes;
			Vault( JSONObject spec ) {
				this.spec = spec;
				boxes = spec.optJSONArray("boxes");
			}
		}

		/**
		 * Maps each vault's position in the input array to its first flat row.
		 */
		ArrayList<Integer> index_by_vault_offset = new ArrayList<>();
		/**
		 * Maps each vault's first flat row to the vault, so floorEntry finds the vault owning any
		 * row.
		 */
		TreeMap<Integer,Vault> vaultIndexMap = new TreeMap<>();
		int indexCount = 0;

		View.OnClickListener onclick;

		public VaultListAdapter(View.OnClickListener onclick) {
			this.onclick = onclick;
		}

		public void setData(JSONArray vaults) {
			// create an array for localizing vaults based on their offsets
			index_by_vault_offset.clear();
			vaultIndexMap.clear();
			indexCount = 0;
			// i is the running flat row and ii the array position. Each vault takes one row per
			// box, or one row for the no-boxes message when it has none. Example: vaults with 2, 0
			// and 3 boxes start at rows 0, 2 and 3, giving indexCount 6.
			for ( int i=0, ii=0 ; ii < vaults.length() ; ii++ ) {
				Vault vault = new Vault(vaults.optJSONObject(ii));
				vaultIndexMap.put(i,vault);
				index_by_vault_offset.add(i);
				i += Math.max(1,vault.boxes.length());
				indexCount = i;
			}
			notifyDataSetChanged();
		}

		private Integer getVaultRow( int idx ) {
			if ( idx < 0 || idx >= index_by_vault_offset.size() )
				return null;
			return index_by_vault_offset.get(idx);
		}

		@Override
		public int getCount() { return indexCount; }

		@Override
		public Map.Entry<Integer,Vault> getItem(int position) {
			// Returns the entry whose start row is the greatest not above position; in the
			// example, position 4 gives key 3, the third vault.
			return vaultIndexMap.floorEntry(position);
		}

		@Override
		public int getViewTypeCount() { return VIEW_TYPE_COUNT; }

		@Override
		public int getItemViewType(int position) {
			// A separate view type for an empty vault's row keeps message views and box rows from
			// being recycled into each other.
			return ((Vault)getItem(position).getValue()).boxes.length() == 0 ? ViewType.nothing.ordinal() : ViewType.vault.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// if we've got something with nothing, then return that
			if ( getItemViewType(position) == ViewType.nothing.ordinal() ) {
				// Recycled views of this type are only ever the plain message, so they are
				// returned unchanged.
				if (convertView != null)
					return convertView;
				EnTextView rtn = new EnTextView(parent.getContext());
				int pad = parent.getResources().getDimensionPixelSize(R.dimen.skipLarge);
				rtn.setPadding(pad,pad,pad,pad);
				rtn.setGravity(Gravity.CENTER);
				rtn.setText(R.string.no_boxes);
				return rtn;
			}

			View rtn = convertView;

			if ( rtn == null ) {
				// create it
				LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rtn = li.inflate(R.layout.page_vault_list_box,parent,false);
				// The listener is attached once per inflated view; the tag set on every bind below
				// tells it which box was clicked.
				rtn.setOnClickListener(onclick);
			}

			Map.Entry<Integer,Vault> vault = getItem(position);
			// The offset from the vault's start row picks the box; in the example, position 4 is
			// box 1 of the third vault.
			JSONObject box = vault.getValue().boxes.optJSONObject(position-vault.getKey());
			rtn.setTag(new ClickTag("box-select",box));
			((EnTextView)rtn.findViewById(R.id.page_vault_list_box_name))
				.setText( JsEnv.nonNullString(box,"name") );

			return rtn;

		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {

			View rtn = convertView;

			if ( rtn == null ) {
				// create it
				LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rtn = li.inflate(R.layout.page_vault_list_header,parent,false);
				rtn.findViewById(R.id.page_vault_list_header_button).setOnClickListener(onclick);
			}

			Map.Entry<Integer,Vault> vault = getItem(position);

			EnButton2 button = rtn.findViewById(R.id.page_vault_list_header_button);
			// The tag is refreshed on every bind because a recycled header may have shown another
			// vault.
			button.setTag(new ClickTag("vault-select",vault.getValue().spec));
			// A missing or null "action" hides the button; otherwise its text becomes the button
			// label.
			if ( !vault.getValue().spec.isNull("action") ) {
				button.setVisibility(View.VISIBLE);
				button.setText(JsEnv.nonNullString(vault.getValue().spec,"action"));
			} else {
				button.setVisibility(View.GONE);
			}

			((EnTextView)rtn.findViewById(R.id.page_vault_list_header_label))
				.setText(JsEnv.nonNullString(vault.getValue().spec,"name"));

			return rtn;

		}

		public long getHeaderId(int position) {
			// All rows of a vault share its start row as header id, which groups them under one
			// sticky header.
			return getItem(position).getKey();
		}

		public long getItemId(int position) {
			return position;
		}

	}

}
