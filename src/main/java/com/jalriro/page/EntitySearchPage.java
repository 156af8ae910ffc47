package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.EntityAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.util.viewholder.ListViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of entities found for the script: each row shows "title", "subtitle" and a thumbnail from
 * "picture" or "placeholder". A tap sends the row's "event" with the row.
 */
public class EntitySearchPage extends BasePage {

	EntitySearchFragment fragment;

	public EntitySearchPage() {
		fragment = new EntitySearchFragment();
		fragment.parent = this;
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	/**
	 * The progress view shows until the first call.
	 */
	public void setData(JSONArray data) {
		EventLoop.runOnUiThread(() -> fragment.list.setData(data));
	}

	public static class EntitySearchFragment extends BaseFragment {
		EntitySearchPage parent = null;
		ListViewHolder<EntityAdapter.ListEntityAdapter, JSONArray> list = new ListViewHolder<>();

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.page_listview, container, false);
			ListView list_view = v.findViewById(R.id.page_listview);

			// ListEntityAdapter tags each row view with its data.
			list_view.setOnItemClickListener((a, row, position, id) -> {
				JSONObject data = (JSONObject) row.getTag();
				if (data != null) {
					parent.trigger(EventLoop.ThunkMode.INCLUSIVE, JsEnv.nonNullString(data, "event"), data);
				}
			});
			list.setProgress(v.findViewById(R.id.page_listview_loading));
			list.setList(list_view, new EntityAdapter.ListEntityAdapter());
			return v;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			list.destroy();
		}
	}
}
