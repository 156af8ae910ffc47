package com.jalriro.imagezoom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable image view built on the imagezoom library's view, which gives the pinch, double-tap,
 * scroll and fling handling, the display types (DisplayType) and the fit-to-screen base matrix.
 * This class adds the view size as fields that subclasses can read while they compute their base
 * matrix and centring.
 */
public abstract class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    protected int mThisWidth, mThisHeight;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Set before the library's layout, which calls getProperBaseMatrix and getCenter.
        mThisWidth = right - left;
        mThisHeight = bottom - top;
        super.onLayout(changed, left, top, right, bottom);
    }
}
