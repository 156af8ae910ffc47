/*
 * Repositions and rotates views when the device orientation changes. The constructor records the
 * display's rotation once as an offset; setOrientation adds it to both device angles and swaps 90
 * and 270 to get display angles. Every OrientableView receives one of its three layout params,
 * chosen by the preference, and views marked MATCH_ORIENTATION, plus any rotate-only views, get a
 * 300 ms rotation whenever the display angle changed. Later display rotations are not seen because
 * the offset is never refreshed.
 */
package com.jalriro.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.List;

public class UiOrientation {

    /**
     * MATCH_ORIENTATION views are relaid out and rotated; NO_ROTATE views are only relaid out.
     */
    public enum OrientableViewRotation { MATCH_ORIENTATION, NO_ROTATE };

    public static class OrientableView {

        public final View view;

        public final RelativeLayout.LayoutParams left_lp;
        public final RelativeLayout.LayoutParams bottom_lp;
        public final RelativeLayout.LayoutParams right_lp;

        public final OrientableViewRotation rotation;

        public OrientableView(View view, RelativeLayout.LayoutParams left_lp, RelativeLayout.LayoutParams bottom_lp, RelativeLayout.LayoutParams right_lp, OrientableViewRotation rotation) {
            this.view = view;

            this.left_lp = left_lp;
            this.bottom_lp = bottom_lp;
            this.right_lp = right_lp;

            this.rotation = rotation;
        }

    }

    List<View> rotate_only_views;

    OrientableView[] orientable_views;

    /**
     * Each constant picks one of the three layout params stored in an OrientableView.
     */
    public enum OrientationPreference {

        left {

            @Override
            public RelativeLayout.LayoutParams extract(OrientableView view) {
                return view.left_lp;
            }

        },

        bottom {

            @Override
            public RelativeLayout.LayoutParams extract(OrientableView view) {
                return view.bottom_lp;
            }

        },

        right {

            @Override
            public RelativeLayout.LayoutParams extract(OrientableView view) {
                return view.right_lp;
            }

        };

        public abstract RelativeLayout.LayoutParams extract(OrientableView view);

    }

    OrientationPreference preference;

    int offset;

    public UiOrientation(Context context, OrientationPreference preference, OrientableView... views) {
        this.preference = preference;

        orientable_views = views;

        offset = getOffset(context);
    }

    private int getOffset(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // getRotation returns 0 to 3, so the offset is 0, 90, 180 or 270.
        return wm.getDefaultDisplay().getRotation() * 90;
    }

    public void setOrientation(int new_orientation, int old_orientation) {
        int old_display_orientation = getDisplayAngle(old_orientation);
        int display_orientation = getDisplayAngle(new_orientation);

        // The layout depends on the old display angle: when it is 90 or 270, bottom overrides the
        // configured preference.
        OrientationPreference preference = old_display_orientation % 180 != 0 ? OrientationPreference.bottom : this.preference;

        if (preference == null)
            preference = OrientationPreference.right;

        for (OrientableView view : orientable_views) {
            view.view.setLayoutParams(preference.extract(view));

            // animate receives the new display angle as its start and the old one as its end.
            if (display_orientation != old_display_orientation && view.rotation == OrientableViewRotation.MATCH_ORIENTATION)
                animate(view.view, display_orientation, old_display_orientation);
        }

        if (rotate_only_views != null) {
            for (View v : rotate_only_views) {
                if (display_orientation != old_display_orientation)
                    animate(v, display_orientation, old_display_orientation);
            }
        }
    }

    private int getDisplayAngle(int orientation) {
        // Example with offset 0: orientation 90 becomes 270, while 180 stays 180; the sum is
        // wrapped only when mirrored, so 270 plus an offset of 90 stays 360.
        return mirrorHorizontalAngle(orientation + offset);
    }

    private int mirrorHorizontalAngle(int value) {
        // 90 becomes 270, 270 becomes 450 % 360 = 90, and multiples of 180 pass through.
        if (value % 180 != 0)
            value = (value + 180) % 360;

        return value;
    }

    private static void animate(View target, int from_angle, int to_angle) {
        if (from_angle == to_angle)
            return;

        // Pivots on the view's centre; fill-after keeps the final angle once the animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(from_angle, to_angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillAfter(true);

        // Clears any running rotation first so the new one replaces it.
        target.clearAnimation();
        target.setAnimation(rotateAnimation);
    }

    /**
     * The list is read on each setOrientation call; these views are rotated but never relaid out.
     */
    public void setRotateOnlyViews(List<View> rotate_only_views) {
        this.rotate_only_views = rotate_only_views;
    }

}
