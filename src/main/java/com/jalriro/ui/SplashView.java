package com.jalriro.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalriro.build.JalriroProduct;

/**
 * The fancy splash: start() grows and fades the splash logo in from the centre, then calls the
 * ready listener.
 */
public class SplashView extends View {

	private static final int DURATION = 1000;

	final Drawable logo;
	Runnable ready = null;
	float progress = 0;

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// mutate() keeps the fade off the other users of the same drawable.
		logo = ContextCompat.getDrawable(context, JalriroProduct.SPLASH_LOGO).mutate();
	}

	public void setOnReadyListener(Runnable listener) {
		ready = listener;
	}

	public void start() {
		ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
		anim.setDuration(DURATION);
		anim.addUpdateListener(a -> {
			progress = (float) a.getAnimatedValue();
			invalidate();
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (ready != null) {
					ready.run();
				}
			}
		});
		anim.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// At the end the logo is at its own size, or smaller where the view is smaller. A logo
		// with no size of its own fills the view.
		int iw = logo.getIntrinsicWidth() > 0 ? logo.getIntrinsicWidth() : getWidth();
		int ih = logo.getIntrinsicHeight() > 0 ? logo.getIntrinsicHeight() : getHeight();
		float scale = progress * Math.min(1, Math.min(getWidth() / (float) iw, getHeight() / (float) ih));
		int w = Math.round(iw * scale / 2);
		int h = Math.round(ih * scale / 2);
		logo.setBounds(getWidth() / 2 - w, getHeight() / 2 - h, getWidth() / 2 + w, getHeight() / 2 + h);
		logo.setAlpha(Math.round(255 * progress));
		logo.draw(canvas);
	}
}
