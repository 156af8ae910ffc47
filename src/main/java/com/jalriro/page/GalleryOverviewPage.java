/*
 * Shows a sectioned grid of items with a row of buttons beneath it, both described by JSON from
 * script code. setData and setButtons post their changes to the UI thread, filling the fragment's
 * sticky-header list and its button bar. The page keeps the last button array so that each
 * button's onclick Thunk can be released in script when the buttons are replaced or the page is
 * disposed.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.SectionedGridAdapter;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnButton;
import com.jalriro.util.viewholder.StickyListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GalleryOverviewPage extends BasePage {
	private final GalleryOverviewFragment fragment = new GalleryOverviewFragment();
	/**
	 * The last array given to setButtons, kept only so its onclick thunks can be disposed later.
	 */
	private JSONArray button_array_disposal;

	public GalleryOverviewPage(){
		super();
		fragment.parent = this;
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	public void setData(final JSONArray data){
		EventLoop.runOnUiThread(() -> fragment.list.setData(data));
	}

	public void setButtons(final JSONArray buttons) {
		// The old thunks are disposed on the caller's thread right away, while the views are
		// rebuilt later on the UI thread.
		disposeButtonsInJS();
		button_array_disposal = buttons;

		EventLoop.runOnUiThread(() -> fragment.buttons.withView(view -> {
			view.removeAllViews();
			// A null or empty array hides the whole button bar.
			if(buttons == null || buttons.length() == 0) {
				view.setVisibility(View.GONE);
				return;
			}

			view.setVisibility(View.VISIBLE);

			final int skip = view.getResources().getDimensionPixelSize(R.dimen.skipMedium);
			for(int i=0; i<buttons.length(); i++) {
				// A blank view of fixed width separates the buttons, so n buttons get n−1 gaps.
				// For example, 3 buttons get 2 gaps.
				if(i>0) {
					View skip_view = new View(view.getContext());
					view.addView(skip_view, skip, ViewGroup.LayoutParams.MATCH_PARENT);
				}

				final JSONObject button = buttons.optJSONObject(i);

				// The color name defaults to "black" and must match an EnButton.ButtonColor
				// constant, because valueOf throws on any other name.
				EnButton button_view = new EnButton(view.getContext(), EnButton.ButtonColor.valueOf(JsEnv.nonNullString(button, "color", "black")));
				button_view.setText(JsEnv.nonNullString(button, "label"));
				button_view.setOnClickListener(v -> {
					// The thunk is looked up from the button's JSON each time it is clicked, not
					// when the button is built.
					final Thunk button_onclick = JsEnv.nullThunk(button, "onclick");
					EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, button_onclick);
				});
				// Zero width with weight 1 makes every button take an equal share of the row.
				view.addView(button_view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
		}));
	}

	@Override
	public void dispose(){
		super.dispose();
		disposeButtonsInJS();
	}

	private void disposeButtonsInJS(){
		if( button_array_disposal == null )
			return;

		for(int i=0; i<button_array_disposal.length(); i++){
			final JSONObject button = button_array_disposal.optJSONObject(i);
			final Thunk button_onclick = JsEnv.nullThunk( button, "onclick");
			EventLoop.disposeThunkInJS( button_onclick );
		}

		// Clearing the array keeps a second call, for example from dispose after setButtons, from
		// disposing the same thunks twice.
		button_array_disposal = null;
	}

	public static class GalleryOverviewFragment extends BaseFragment {
		BasePage parent = null;
		StickyListViewHolder<SectionedGridAdapter, JSONArray> list = new StickyListViewHolder<>();
		ViewHolder<LinearLayout> buttons = new ViewHolder<>();

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.page_gallery_overview, container, false);

			list.setProgress(view.findViewById(R.id.page_gallery_overview_loading));
			// The click wrapper takes parent at this point, so the page has to set parent before
			// the view is created, as its constructor does.
			list.setList(
				(StickyListHeadersListView) view.findViewById(R.id.page_gallery_overview_listview),
				new SectionedGridAdapter(view.getResources().getDimensionPixelSize(R.dimen.skipMedium), new ClickTag.ClickTagWrapper(parent), 2)
			);

			buttons.setView(view.findViewById(R.id.page_gallery_overview_buttons));

			return view;
		}
	}
}
