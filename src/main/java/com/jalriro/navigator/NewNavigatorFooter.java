/*
 * Shows a footer bar of buttons built from a JSON object, optionally with a sync indicator view,
 * and hides the bar while either it is marked hidden or the keyboard is shown. setContent rebuilds
 * the buttons on each call; setHidden and setKeyboardVisible each change one flag and recompute
 * visibility from both.
 */
package com.jalriro.navigator;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;

import org.json.JSONArray;
import org.json.JSONObject;

class NewNavigatorFooter {
	private final RelativeLayout rootView;
	private final LinearLayout buttonsView;
	/**
	 * One indicator object lasts for the footer's lifetime; setContent hands it a newly inflated
	 * view and a callback object whenever a button has "sync": true.
	 */
	private final SyncIndicator syncIndicator = new SyncIndicator();

	private boolean isHidden = false;
	private boolean keyboardVisible = false;

	// -- Public Methods -----------------------------------------------------

	void setContent(@NonNull JSONObject content) {
		JSONArray buttons = content.optJSONArray("buttons");

		NewNavigator.removeNavigatorButtons(buttonsView);
		Resources resources = rootView.getResources();
		NewNavigator.NavigatorColorScheme colors = NewNavigator.NavigatorColorScheme.createFromJSON(content.optJSONObject("colors"), resources);
		if (buttons != null) {
			NewNavigator.addNavigatorButtons(buttonsView, buttons, colors, false, true);

			JSONObject syncButton = getSyncIndicatorButton(buttons);
			if (syncButton != null) {
				// The indicator view is appended to the same buttons view, after the buttons just
				// added.
				createSyncIndicator(buttonsView);
				syncIndicator.setCallback(syncButton);
			}
		}

		buttonsView.setBackgroundColor(colors.background);
		// Background and indicator colours are applied even when the content has no buttons array.
		syncIndicator.setColors(colors);
	}

	void setHidden(boolean hide) {
		isHidden = hide;
		updateVisibility();
	}

	void setKeyboardVisible(boolean keyboardIsVisible) {
		keyboardVisible = keyboardIsVisible;
		updateVisibility();
	}

	SyncIndicator getSyncIndicator() {
		return syncIndicator;
	}

	// -- Constructors -------------------------------------------------------

	NewNavigatorFooter(@NonNull RelativeLayout rootView) {
		this.rootView = rootView;
		buttonsView = rootView.findViewById(R.id.navigator_footer_buttons);
		// Both flags start false, so the footer begins visible.
		updateVisibility();
	}

	// -- Private Methods ----------------------------------------------------

	private void updateVisibility() {
		// Either flag alone hides the bar: not hidden but keyboard shown still gives GONE.
		rootView.setVisibility(isHidden || keyboardVisible ? View.GONE : View.VISIBLE);
	}

	private void createSyncIndicator(@NonNull LinearLayout parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.navigator_sync_indicator, parent, false);
		parent.addView(view);
		syncIndicator.setView(view);
	}

	/**
	 * Returns the first button with "sync": true, or null when none has it; any later sync buttons
	 * are not used for the indicator.
	 */
	private @Nullable JSONObject getSyncIndicatorButton(@NonNull JSONArray buttons) {
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject button = buttons.optJSONObject(i);
			if (button.optBoolean("sync", false)) {
				return button;
			}
		}
		return null;
	}
}
