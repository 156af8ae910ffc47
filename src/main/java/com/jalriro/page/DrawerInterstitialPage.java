/*
 * Shows an interstitial screen in three steps: a text label and a blue overlay fade in, then a
 * scroller slides in from the left, then a button fades in. After that whole sequence ends, a tap
 * on the screen or the button fires "proceed-page" on the owning page. The page owns a single
 * fragment and links it back to itself when constructed. setDrawerPreview renders JSON into the
 * scroller's contents, and openDrawer starts the stored animation. Both post their work to the UI
 * thread and reach the views through the handle holders that onCreateView fills.
 */
package com.jalriro.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.navigator.NavigatorDrawer;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.util.viewholder.HandleHolder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import org.json.JSONArray;

public class DrawerInterstitialPage extends BasePage {

	/**
	 * Used as the start delay of the slide-in, so it is the pause between the opening fade and the
	 * scroller moving.
	 */
	static final int INTERVAL = 1000;
	static final int SCROLL_SLIDE_DURATION = 1000;
	static final int TEXT_FADE_DURATION = 1000;

	public static class DrawerInterstitialFragment extends BaseFragment implements View.OnClickListener {

		DrawerInterstitialPage parent;
		/**
		 * Clicks do nothing until this is set, and only the end listener of the full sequence sets
		 * it.
		 */
		boolean animation_done = false;
		/**
		 * Holders let setDrawerPreview and openDrawer reach objects that exist only once
		 * onCreateView has run.
		 */
		HandleHolder<LinearLayout> pullout_contents = new HandleHolder<>();
		HandleHolder<Animator> animation = new HandleHolder<>();

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.page_drawer_interstitial, container, false);
			view.setOnClickListener(this);

			ScrollView pullout_scroller = view.findViewById(R.id.page_drawer_interstitial_pullout_scroller);
			// Kept hidden until the sequence's start listener shifts it off to the left and shows
			// it.
			pullout_scroller.setVisibility(View.GONE);
			pullout_contents.setHandle(view.findViewById(R.id.page_drawer_interstitial_pullout_contents));

			Context context = view.getContext();
			final int color = ContextCompat.getColor(context, R.color.enBlue);

			View view_overflow = view.findViewById(R.id.page_drawer_interstitial_overflow);
			View view_text = view.findViewById(R.id.page_drawer_interstitial_text);
			view_text.setVisibility(View.GONE);

			View view_button = view.findViewById(R.id.page_drawer_interstitial_button);
			// Stays hidden until button_fade_in starts, so the button cannot be seen or tapped
			// during the earlier steps.
			view_button.setVisibility(View.GONE);
			view_button.setOnClickListener(this);

			// --- Animation ---

			ObjectAnimator text_fade_in = ObjectAnimator.ofFloat(view_text, "alpha", 0, 1);
			ValueAnimator background_fade_in = ValueAnimator.ofObject(new TypeEvaluator<Integer>() {
				@Override
				public Integer evaluate(float fraction, Integer start, Integer end) {
					// Only the alpha changes while the color stays enBlue; at fraction 0.5 with 0
					// and 255 this gives round(127.5) = 128. The background is set here as a side
					// effect on each frame.
					int alpha = Math.round(fraction * (end - start));
					int new_color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
					view_overflow.setBackgroundColor(new_color);
					return new_color;
				}
			}, 0, 255);
			AnimatorSet initial_animation = new AnimatorSet();
			initial_animation.playTogether(background_fade_in, text_fade_in);
			// On the set, this duration applies to both the background fade and the text fade.
			initial_animation.setDuration(TEXT_FADE_DURATION);

			float pullout_width = view.getContext().getResources().getDimension(R.dimen.pulloutWidth);
			// Begins shifted left by pulloutWidth and ends at its laid-out position.
			ObjectAnimator scroller_slide_in = ObjectAnimator.ofFloat(pullout_scroller, "translationX", -pullout_width, 0);
			scroller_slide_in.setDuration(SCROLL_SLIDE_DURATION);
			scroller_slide_in.setStartDelay(INTERVAL);

			ObjectAnimator button_fade_in = ObjectAnimator.ofFloat(view_button, "alpha", 0, 1);
			button_fade_in.addListener(new Animator.AnimatorListener() {
				public void onAnimationStart(Animator animation) {
					// Alpha is zeroed before the button is made visible, so it does not flash at
					// full opacity.
					ViewHelper.setAlpha(view_button, 0);
					view_button.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animator a) {}
				public void onAnimationEnd(Animator a) {}
				public void onAnimationCancel(Animator a) {}
			});

			AnimatorSet full_animation = new AnimatorSet();
			// Each child starts only after the previous one ends, which gives the fade, delay,
			// slide and button order.
			full_animation.playSequentially(initial_animation, scroller_slide_in, button_fade_in);

			animation.setHandle(full_animation);
			full_animation.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator anim) {
					// Start values are applied before showing the views, so they appear in their
					// first-frame state rather than their final one.
					ViewHelper.setAlpha(view_text, 0);
					view_text.setVisibility(View.VISIBLE);
					ViewHelper.setTranslationX(pullout_scroller, -pullout_width);
					pullout_scroller.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationEnd(Animator anim) {
					animation_done = true;
				}
				public void onAnimationRepeat(Animator a) {}
				public void onAnimationCancel(Animator a) {}
			});

			return view;
		}

		@Override
		public void onClick(View view) {
			if (animation_done) {
				parent.trigger("proceed-page");
			}
		}
	}

	final DrawerInterstitialFragment fragment = new DrawerInterstitialFragment();

	public DrawerInterstitialPage() {
		// Gives the fragment the page it fires "proceed-page" on.
		fragment.parent = this;
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	public void setDrawerPreview(final JSONArray data) {
		EventLoop.runOnUiThread(() -> {
			// The fragment is passed along with the contents and the data to the drawer renderer.
			fragment.pullout_contents.withHandle(contents -> NavigatorDrawer.render(contents, data, fragment));
		});
	}

	public void openDrawer() {
		EventLoop.runOnUiThread(() -> {
			// Starts the same AnimatorSet that onCreateView built, so the full three-step sequence
			// plays.
			fragment.animation.withHandle(Animator::start);
		});
	}

}
