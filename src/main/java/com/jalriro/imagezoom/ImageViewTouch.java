package com.jalriro.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Image view with pinch and double-tap zoom and panning within the image bounds, inherited, and a
 * single-tap listener that is given the tap's event.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    public interface OnImageViewTouchSingleTapListener {

        void onSingleTapConfirmed(MotionEvent e);
    }

    private OnImageViewTouchSingleTapListener mSingleTapListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        mSingleTapListener = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Called by the gesture detector once the tap can no longer become a double tap.
        if (mSingleTapListener != null) {
            mSingleTapListener.onSingleTapConfirmed(e);
        }
        return super.onSingleTapConfirmed(e);
    }
}
