/*
 * Shows the splash screen, then returns control through OnIntroFinishedListener. play uses the
 * simple path: it hides the animated splash views, shows the standard logo with a fixed drawable
 * and calls the listener at once. playFancy instead hides the standard logo and waits for
 * SplashView to report it is ready. It then fades the text image in over TRANSITION_DURATION and
 * calls the listener when that animation ends.
 */
package com.jalriro.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * Shows the splash logo and notifies the listener once the intro is done.
 */
public class EnIntro {
	public interface OnIntroFinishedListener {
		void onIntroFinished();
	}

	/**
	 * In milliseconds, as passed to setDuration.
	 */
	private static final int TRANSITION_DURATION = 1500;

	public void play(Activity activity, OnIntroFinishedListener listener) {
		playSimple(activity, listener, ContextCompat.getDrawable(activity, R.drawable.splash_up_inventory));
	}

	private void playFancy(Activity activity, final OnIntroFinishedListener listener) {
		SplashView v = (SplashView)activity.findViewById(R.id.splash_logo_splashview);
		final ImageView t = (ImageView)activity.findViewById(R.id.splash_logo_text);
		activity.findViewById(R.id.splash_logo_standard).setVisibility(View.GONE);
		v.setVisibility(View.VISIBLE);
		t.setVisibility(View.VISIBLE);

		// Sets alpha to 0 through AnimatorProxy, so the text is invisible before the fade from 0
		// to 1 begins.
		AnimatorProxy.wrap(t).setAlpha(0);

		ObjectAnimator anim = ObjectAnimator.ofFloat(t, "alpha", 0, 1);
		anim.setDuration(TRANSITION_DURATION);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Do nothing
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// Do nothing
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The finish callback comes from onAnimationEnd; the other three callbacks do
				// nothing.
				listener.onIntroFinished();

			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// Do nothing
			}
		});
		// The ready listener is registered before v.start, so the fade is already hooked up when
		// the splash begins.
		v.setOnReadyListener(anim::start);
		v.start();
	}

	private void playSimple(Activity activity, OnIntroFinishedListener listener, Drawable drawable) {
		activity.findViewById(R.id.splash_logo_splashview).setVisibility(View.GONE);
		activity.findViewById(R.id.splash_logo_text).setVisibility(View.GONE);
		ImageView v = (ImageView)activity.findViewById(R.id.splash_logo_standard);
		v.setVisibility(View.VISIBLE);
		v.setImageDrawable(drawable);
		// The listener runs synchronously inside play, right after the logo drawable is set.
		listener.onIntroFinished();
	}
}
