/*
 * Adds touch handling to UnboundedImageView. Every event goes to a ScaleGestureDetector, and goes
 * to a GestureDetector only while no pinch is in progress. Pinches become zoomTo calls around the
 * gesture focus, drags become panBy, and fast flings become an eased scrollBy; flags decide
 * whether scaling, scrolling and two-finger scrolling are allowed. Single taps go to an optional
 * listener, and long presses go to the view's long-click handling. The listeners come from
 * overridable factory methods that init calls, and the constructors run init after the parent
 * constructor.
 */
package com.jalriro.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Base class for zoomable ImageViews.
 *
 */
public class UnboundedImageViewTouch extends UnboundedImageView {

    /**
     * Interface definition for a callback to be invoked when the image view is
     * tapped with a single tap.
     *
     */
    public interface OnImageViewTouchSingleTapListener {

        /**
         * A callback to be invoked when the ImageView is tapped with a single
         * tap.
         *
         * @param e The MotionEvent object containing full information about the event.
         */
        void onSingleTapConfirmed(MotionEvent e);
    }

    static final float SCROLL_DELTA_THRESHOLD = 1.0f;

    protected ScaleGestureDetector mScaleDetector;

    protected GestureDetector mGestureDetector;

    protected GestureDetector.OnGestureListener mGestureListener;

    protected ScaleGestureDetector.OnScaleGestureListener mScaleListener;

    protected boolean mScaleEnabled = true;

    protected boolean mScrollEnabled = true;
    /**
     * When true, scrolls and flings are handled only if the current event has exactly two
     * pointers. When false, any event with more than one pointer is ignored.
     */
    protected boolean mTwoFingerScrollEnabled = false;
    private OnImageViewTouchSingleTapListener mSingleTapListener;

    protected int mTouchSlop;

    protected float mScaleFactor;

    protected int mDoubleTapDirection;


    public UnboundedImageViewTouch(Context context) {
        super(context);
        init();
    }

    public UnboundedImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    Matrix mInverse = new Matrix();

    private float getInverseRadius(float radius) {
        Matrix imageMatrix = getImageMatrix();
        imageMatrix.invert(mInverse);
        return mInverse.mapRadius(radius);
    }

    protected GestureDetector.OnGestureListener getGestureListener() {
        return new GestureListener();
    }

    protected ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
        return new ScaleListener();
    }

    /**
     * Runs inside this class's constructors, so overrides of the listener factories run before a
     * further subclass's own field initialisers.
     */
    protected void init() {
        setScaleType(ScaleType.MATRIX);

        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mGestureListener = getGestureListener();
        mScaleListener = getScaleListener();
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
        mDoubleTapDirection = 1;
    }

    /**
     * Any direction other than 1 is reset to 1 and the zoom goes back to 1, so the next call steps
     * up again.
     */
    protected float onDoubleTapPost(float scale) {
        if (mDoubleTapDirection == 1) {
            return scale + mScaleFactor;
        }
        mDoubleTapDirection = 1;
        return 1f;
    }

    /**
     * Starts an eased scroll only when scrolling is on, the pointer count suits the two-finger
     * setting, no pinch is running, the scale is not exactly 1, and either velocity exceeds 400
     * px/s. The scroll covers a tenth of the velocity over 600 ms, so a 2000 px/s fling moves 200
     * px.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!mScrollEnabled) {
            return false;
        }
        if (!mTwoFingerScrollEnabled) {
            if ((e1 != null && e1.getPointerCount() > 1) || e2.getPointerCount() > 1) {
                return false;
            }
        } else {
            if (e2.getPointerCount() != 2) return false;
        }
        if (mScaleDetector.isInProgress()) {
            return false;
        }

        if (getScale() == 1f) {
            return false;
        }

        if (Math.abs(velocityX) > 400 || Math.abs(velocityY) > 400) {
            scrollBy(velocityX / 10, velocityY / 10, 600);
            postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * distanceX and distanceY are the previous position minus the current one, so they are negated
     * to move the image with the finger.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (!mScrollEnabled) {
            return false;
        }

        // Either event may be null, and then the scroll is ignored.
        if (e1 == null || e2 == null) {
            return false;
        }
        if (!mTwoFingerScrollEnabled) {
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }
        } else {
            if (e2.getPointerCount() != 2) return false;
        }
        if (mScaleDetector.isInProgress()) {
            return false;
        }

        panBy(-distanceX, -distanceY);
        postInvalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first. The gesture detector is skipped during a
        // pinch so that two-finger motion is not also read as a scroll or fling. Returning true
        // keeps this view receiving the rest of the gesture.
        mScaleDetector.onTouchEvent(event);

        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.mScaleEnabled = scaleEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.mScrollEnabled = scrollEnabled;
    }

    public void setTwoFingerScrollEnabled(boolean flag) {
        this.mTwoFingerScrollEnabled = flag;
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        mSingleTapListener = listener;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return UnboundedImageViewTouch.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press fires only on a long-clickable view with no pinch running.
            if (isLongClickable()) {
                if (!mScaleDetector.isInProgress()) {
                    setPressed(true);
                    performLongClick();
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return UnboundedImageViewTouch.this.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The listener is told on tap up, without waiting to rule out a double tap.
            if (mSingleTapListener != null) {
                mSingleTapListener.onSingleTapConfirmed(e);
            }
            return super.onSingleTapUp(e);
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Stays true after the first onScale call, so only the first scale event this listener
         * ever receives is dropped.
         */
        protected boolean mScaled = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // A span change of zero means the fingers neither spread nor closed, so no zoom is
            // applied.
            float span = detector.getCurrentSpan() - detector.getPreviousSpan();
            // zoomTo turns this target back into the detector's factor around the focus point,
            // then clamps it to the zoom limits.
            float targetScale = getScale() * detector.getScaleFactor();

            if (mScaleEnabled) {
                if (mScaled && span != 0) {
                    zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
                    // A pinch resets the double-tap direction so the next double tap zooms in.
                    mDoubleTapDirection = 1;
                    postInvalidate();
                    return true;
                }

                // The first scale event is skipped
                if (!mScaled) {
                    mScaled = true;
                }
            }
            // Returning true even when nothing was applied tells the detector to measure its next
            // factor from the current span.
            return true;
        }
    }
}
