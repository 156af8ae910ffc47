/*
 * Describes how navigator pages and sections animate when they change. Each constant picks, at
 * construction, one animation for whole sections and an enter/exit pair for fragment transactions;
 * none uses the none animation for all three. addPage, replacePage and freeze set animations on a
 * FragmentTransaction that the caller commits, while addSection and removeSection animate a
 * NavigatorSection view and block touch input on the activity until that animation ends.
 */
package com.jalriro.navigator;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;

public enum NewNavigatorTransition {
	none, left, right, up, down;

	final int animationID;
	final int[] fragmentAnimationIDs;

	NewNavigatorTransition() {
		// Chooses by constant name; the section animation is the _in resource for left and up but
		// the _out resource for right and down, while the fragment pair is always in then out.
		switch (this.toString()) {
			case "left":
				animationID = R.anim.slideleft_in;
				fragmentAnimationIDs = new int[]{R.anim.slideleft_in, R.anim.slideleft_out};
				break;
			case "right":
				animationID = R.anim.slideright_out;
				fragmentAnimationIDs = new int[]{R.anim.slideright_in, R.anim.slideright_out};
				break;
			case "up":
				animationID = R.anim.slideup_in;
				fragmentAnimationIDs = new int[]{R.anim.slideup_in, R.anim.slideup_out};
				break;
			case "down":
				animationID = R.anim.slidedown_out;
				fragmentAnimationIDs = new int[]{R.anim.slidedown_in, R.anim.slidedown_out};
				break;
			default:
				animationID = R.anim.none;
				fragmentAnimationIDs = new int[]{R.anim.none, R.anim.none};
				break;
		}
	}

	// -- Local Methods ------------------------------------------------------

	void addPage(FragmentTransaction transaction, BaseFragment fragment, int targetRID) {
		// setCustomAnimations applies only to operations added after it, so decorate must run
		// before add or replace.
		decorate(transaction);
		transaction.add(targetRID, fragment);
	}

	void replacePage(FragmentTransaction transaction, BaseFragment fragment, int targetRID) {
		decorate(transaction);
		transaction.replace(targetRID, fragment);
	}

	/**
	 * The section below is shown first and the removed section animates over it; when the
	 * animation ends the removed one is hidden and the revealed one is brought to front.
	 */
	void removeSection(final NavigatorSection toRemove, final NavigatorSection toReveal) {
		RelativeLayout root = toRemove.getRootView();
		Animation animation = loadAnimation(root.getContext());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				toRemove.hide();
				toReveal.bringToFront();
				enableTouchEvents();
			}
		});
		// Touch stays off from here until onAnimationEnd turns it back on.
		disableTouchEvents();
		toReveal.show();
		root.startAnimation(animation);
	}

	void addSection(final NavigatorSection toAdd, final NavigatorSection toHide) {
		RelativeLayout root = toAdd.getRootView();
		Animation animation = loadAnimation(root.getContext());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				toHide.hide();
				enableTouchEvents();
			}
		});
		disableTouchEvents();
		toAdd.show();
		// The new section is raised before animating so it draws over toHide, which is hidden only
		// after the animation ends.
		root.bringToFront();
		root.startAnimation(animation);
	}

	void freeze(FragmentTransaction transaction, BaseFragment activeFragment) {
		// Uses the none animation for both directions whatever the constant, then shows the active
		// fragment.
		transaction.setCustomAnimations(R.anim.none, R.anim.none);
		transaction.show(activeFragment);
	}

	// -- Private Methods ----------------------------------------------------

	private Animation loadAnimation(Context context) {
		return AnimationUtils.loadAnimation(context, animationID);
	}

	private void decorate(FragmentTransaction transaction) {
		transaction.setCustomAnimations(fragmentAnimationIDs[0], fragmentAnimationIDs[1]);
	}

	/**
	 * Only writes the activity's allowTouchEvents flag; when EventLoop has no activity nothing
	 * changes.
	 */
	private void disableTouchEvents() {
		Jalriro activity = EventLoop.getActivity();
		if (activity != null) {
			activity.allowTouchEvents = false;
		}
	}

	private void enableTouchEvents() {
		Jalriro activity = EventLoop.getActivity();
		if (activity != null) {
			activity.allowTouchEvents = true;
		}
	}
}
