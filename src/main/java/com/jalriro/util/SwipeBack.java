/*
 * Grows a bar's height as a list swipe advances and navigates back once the swipe covers half the
 * width; the bar is hidden again when the swipe ends.
 */
package com.jalriro.util;

import android.view.View;
import android.view.ViewGroup;

import com.jalriro.jsenv.EventLoop;
import com.jalriro.ui.EnListView;

public class SwipeBack implements EnListView.OnSwipeListener {

    private static final float THRESHOLD = 0.5f;

    private View bar;

    public SwipeBack(View bar) {
        this.bar = bar;
    }

    @Override
    public boolean onSwipe(float offset, float width, float normal_height) {
        // Full height is reached at half the width; e.g. width 1000 and offset 250 give 250 / 500
        // = 0.5, while offset 600 clamps to 1.
        float ratio = Math.max(0.0f, Math.min(1.0f, offset / (width * THRESHOLD) ));

        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        lp.height = Math.round(ratio * normal_height);
        bar.setLayoutParams(lp);

        bar.requestLayout();

        bar.setVisibility(View.VISIBLE);

        // Navigation fires on the same call that shows the bar at full height.
        if (ratio >= 1.0f) {
            EventLoop.navigatorBack();

            return true;
        }

        return false;
    }

    @Override
    public void onSwipeEnd() {
        bar.setVisibility(View.GONE);
    }
}
