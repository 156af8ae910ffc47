/*
 * Fills a top bar from a JSON object: left buttons, a title and right buttons, all coloured by one
 * scheme read from the "colors" key. Each setContent call rebuilds both button groups, and
 * setHidden switches the whole bar between VISIBLE and GONE.
 */
package com.jalriro.navigator;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

class NewNavigatorHeader {
	final private RelativeLayout rootView;
	final private RelativeLayout headerContentView;
	final private EnTextView title;
	final private LinearLayout leftButtonsView;
	final private LinearLayout rightButtonsView;

	// -- Public Methods -----------------------------------------------------

	void setContent(@NonNull JSONObject content) {
		Resources resources = rootView.getResources();

		//  colors
		NewNavigator.NavigatorColorScheme colors = NewNavigator.NavigatorColorScheme.createFromJSON(content.optJSONObject("colors"), resources);

		// left buttons
		JSONArray leftButtons = content.optJSONArray("left_buttons");
		// Called even when the key is absent, so setButtons removes the old left buttons and adds
		// none.
		setButtons(leftButtons, leftButtonsView, false, colors);

		// title
		String titleStr = JsEnv.nonNullString(content, "title");
		// The title and its colour are set on every call, so each content object replaces the
		// previous title.
		title.setText(titleStr);
		title.setTextColor(colors.content);

		// right buttons
		JSONArray rightButtons = content.optJSONArray("right_buttons");
		// The rightButtons flag is true only for this group; the left group passes false.
		setButtons(rightButtons, rightButtonsView, true, colors);

		// The background colour goes on the inner content view, not on rootView.
		headerContentView.setBackgroundColor(colors.background);
	}

	void setHidden(boolean hide) {
		int visibility = hide ? View.GONE : View.VISIBLE;
		rootView.setVisibility(visibility);
	}

	// -- Constructors -------------------------------------------------------

	NewNavigatorHeader(@NonNull RelativeLayout rootView) {
		this.rootView = rootView;
		this.headerContentView = rootView.findViewById(R.id.navigator_header_content);
		title = rootView.findViewById(R.id.navigator_header_title);
		leftButtonsView = rootView.findViewById(R.id.navigator_left_buttons);
		rightButtonsView = rootView.findViewById(R.id.navigator_right_buttons);
	}

	// -- Private Methods ----------------------------------------------------

	private void setButtons(JSONArray data, final LinearLayout view, boolean rightButtons, NewNavigator.NavigatorColorScheme colors) {
		// Removal comes first, so a null array leaves the group empty instead of keeping the
		// previous buttons.
		NewNavigator.removeNavigatorButtons(view);
		if (data != null) {
			NewNavigator.addNavigatorButtons(view, data, colors, rightButtons, false);
		}
	}
}
