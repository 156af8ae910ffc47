/*
 * Draws the sync status button: a state icon, a row of quality dots, a pending-count badge and an
 * optional click action. setIcons, setColors and setCallback store their value and post the view
 * work to the UI thread through a ViewHolder. setView binds the child views, applies default
 * colors when none were supplied, pulls the navigator's current SyncInfo and then gives the root
 * to each holder. State, quality and count come in together as a SyncInfo.
 */
package com.jalriro.navigator;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnConnectionQualityView;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONObject;

class SyncIndicator {

	/**
	 * Snapshot drawn by setIcons; syncCount appears as a badge only when it is above zero.
	 */
	static class SyncInfo {
		final SyncState state;
		final SyncQuality quality;
		final int syncCount;

		SyncInfo(SyncState state, SyncQuality quality, int syncCount) {
			this.state = state;
			this.quality = quality;
			this.syncCount = syncCount;
		}
	}

	/**
	 * Each state picks an icon in setSyncStateIcons; only sync spins, and offline alone is tinted
	 * with the disabled color.
	 */
	enum SyncState {
		wait,
		stuck,
		sync,
		offline,
		wifi,
		wifi_data,
	}

	/**
	 * The ordinal is the number of lit dots: Moderate lights 2 of the 4 that Excellent's ordinal
	 * sets as the total, and Unknown lights none.
	 */
	enum SyncQuality {
		Unknown, Poor, Moderate, Good, Excellent
	}

	/**
	 * Holds the click thunk as the root view's tag.
	 */
	static class SyncButtonTag {
		final Thunk thunk;
		SyncButtonTag(Thunk thunk) {
			this.thunk = thunk;
		}
	}

	private RelativeLayout rootView;
	private EnConnectionQualityView qualityView;
	private ImageView stateView;
	private EnTextView syncCountView;
	private ImageView downArrowView;
	private ImageView extraStateView;
	private NewNavigator.NavigatorColorScheme colors;
	@NonNull private ViewHolder<RelativeLayout> rootIconHolder = new ViewHolder<>();
	@NonNull private ViewHolder<RelativeLayout> rootThunkHolder = new ViewHolder<>();
	@NonNull private ViewHolder<RelativeLayout> rootColorHolder = new ViewHolder<>();
	/**
	 * Written on the caller's thread in setIcons and read on the UI thread when icons and colors
	 * are drawn.
	 */
	@NonNull private SyncState lastKnownState = SyncState.wait;
	/**
	 * Keeps repeated sync updates from restarting the rotation.
	 */
	private boolean isAnimatingSyncIcon = false;
	/**
	 * Last installed callback spec; disposeThunk releases the thunk it holds.
	 */
	private JSONObject syncButtonSpec;

	SyncIndicator() { }

	void setView(@NonNull RelativeLayout rootView) {
		this.rootView = rootView;

		this.qualityView = (EnConnectionQualityView) this.rootView.findViewById(R.id.navigator_sync_quality);
		this.stateView = (ImageView) this.rootView.findViewById(R.id.navigator_sync_state);
		this.syncCountView = (EnTextView) this.rootView.findViewById(R.id.navigator_sync_count);
		this.downArrowView = (ImageView) this.rootView.findViewById(R.id.navigator_sync_down_arrow);
		this.extraStateView = (ImageView) this.rootView.findViewById(R.id.navigator_sync_state_extra);

		qualityView.setTotalDots(SyncQuality.Excellent.ordinal());

		// Default colors apply only when setColors has not already supplied a scheme.
		if (colors == null) {
			Resources res = this.rootView.getResources();

			colors = new NewNavigator.NavigatorColorScheme(
					res.getColor(R.color.enGreen),
					res.getColor(R.color.enBlue),
					res.getColor(R.color.enWhite),
					res.getColor(R.color.enNavTransparentBlack)
			);
		}

		updateUI();
		rootIconHolder.setView(this.rootView);
		rootColorHolder.setView(this.rootView);
		rootThunkHolder.setView(this.rootView);
	}

	void setColors(NewNavigator.NavigatorColorScheme colors) {
		this.colors = colors;
		EventLoop.runOnUiThread(() -> rootColorHolder.withView((root) -> applyColors(colors)));
	}

	void setCallback(@NonNull final JSONObject callback) {
		// The old thunk is disposed and the new one installed together on the UI thread.
		EventLoop.runOnUiThread(() -> rootThunkHolder.withView((root) -> {
			// A rerun for a new view (setView) keeps the installed thunk.
			if (syncButtonSpec != callback) disposeThunk();
			setThunk(callback);
		}));
	}

	void setIcons(@NonNull final SyncInfo info) {
		// Stored before posting, so when several updates are queued each run draws the newest
		// state but its own quality and count.
		lastKnownState = info.state;
		EventLoop.runOnUiThread(() -> rootIconHolder.withView((root) -> {
			setSyncStateIcons(lastKnownState);
			qualityView.setLitDots(info.quality.ordinal());
			setSyncQueueBadge(info.syncCount);
			// Colors are reapplied because the state icon's tint depends on whether the state is
			// offline.
			applyColors(colors);
		}));
	}

	private void updateUI() {
		// Expects the event loop's navigator, when one is set, to be a NewNavigator.
		NewNavigator navigator = (NewNavigator) EventLoop.getNavigator();
		if (navigator != null) {
			SyncInfo info = navigator.getSyncInfo();
			if (info != null) {
				setIcons(info);
			}
		}
	}

	private void setThunk(@NonNull JSONObject callback) {
		syncButtonSpec = callback;
		// A null or missing "callback" leaves the button with no tag and no click listener.
		rootView.setTag(null);
		rootView.setOnClickListener(null);
		if(!callback.isNull("callback")) {
			Thunk thunk = JsEnv.nullThunk(callback, "callback");
			if(thunk != null) {
				rootView.setTag(new SyncButtonTag(thunk));
				// A click runs the thunk in exclusive mode.
				rootView.setOnClickListener((view) -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, thunk));
			}
		}
	}

	private void disposeThunk() {
		if (syncButtonSpec != null) {
			// The thunk is read again from the stored spec, so the one disposed is the one
			// setThunk installed.
			EventLoop.disposeThunk(JsEnv.nullThunk(syncButtonSpec, "callback"));
			syncButtonSpec = null;
		}
	}

	private void applyColors(@NonNull NewNavigator.NavigatorColorScheme colors) {

		setStateViewColor(colors.disabled, colors.content);

		extraStateView.setColorFilter(colors.content);
		downArrowView.setColorFilter(colors.content);
		// The badge text takes the background color so that it stands out on the content-colored
		// badge.
		syncCountView.setTextColor(colors.background);
		qualityView.setActiveColor(colors.content);
		qualityView.setDisabledColor(colors.disabled);

		createBadge();
	}

	private void createBadge() {
		Resources r = syncCountView.getContext().getResources();
		float dp = 10;
		// Converts 10 dp to pixels with rounding: at density 2.0 this is 20.5, giving 20; at 1.5
		// it is 15.5, giving 15.
		int margin = (int) (r.getDisplayMetrics().density * dp + 0.5f);

		GradientDrawable badge = new GradientDrawable();
		badge.setShape(GradientDrawable.RECTANGLE);
		badge.setCornerRadius(margin);
		badge.setColor(colors.content);
		syncCountView.setBackground(badge);
	}

	private void setStateViewColor(int disabledColor, int contentColor) {
		int stateColor = (lastKnownState != SyncState.offline) ? contentColor : disabledColor;
		stateView.setColorFilter(stateColor);
	}

	private void setSyncStateIcons(@NonNull final SyncState state) {
		boolean animation = false;
		// Hidden first so that only wifi_data and offline show the extra overlay.
		extraStateView.setVisibility(View.INVISIBLE);

		switch(state) {
			case wait:
				stateView.setImageResource(R.drawable.sync_wait);
				break;
			case stuck:
				stateView.setImageResource(R.drawable.sync_stuck);
				break;
			case sync:
				stateView.setImageResource(R.drawable.sync_syncing);
				animation = true;
				animateStateIcon();
				break;
			case wifi:
				stateView.setImageResource(R.drawable.sync_wifi_bars);
				break;
			case wifi_data:
				stateView.setImageResource(R.drawable.sync_wifi_bars);
				extraStateView.setImageResource(R.drawable.sync_plus);
				extraStateView.setVisibility(View.VISIBLE);
				break;
			case offline:
				stateView.setImageResource(R.drawable.sync_wifi_bars);
				extraStateView.setImageResource(R.drawable.sync_x);
				extraStateView.setVisibility(View.VISIBLE);
				break;
		}

		// Stops the spin once the state leaves sync.
		if(isAnimatingSyncIcon && !animation) {
			isAnimatingSyncIcon = false;
			stateView.clearAnimation();
		}
	}

	private void setSyncQueueBadge(int syncCount) {
		// Zero or a negative count hides the badge.
		if(syncCount <= 0) {
			syncCountView.setVisibility(View.INVISIBLE);
		} else {
			syncCountView.setVisibility(View.VISIBLE);
			syncCountView.setText(Integer.toString(syncCount));
		}
	}

	private void animateStateIcon() {
		if(isAnimatingSyncIcon)
			return;

		// One full turn around the icon's center every 2 seconds, repeated without end.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(2000);
		rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());

		stateView.startAnimation(rotateAnimation);
		isAnimatingSyncIcon = true;
	}

}
