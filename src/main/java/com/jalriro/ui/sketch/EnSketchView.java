/*
 * Shows a sketch in a pan-and-zoom image view, with a progress bar in its place until the
 * background picture has settled. setParent must run first: it builds the drawable that most
 * setters here delegate to. While editable, touches go through a dispatcher to the drawable and
 * then to the image view. The background loader is loaded on attach and unloaded on detach. Each
 * of its state changes updates the drawable's background and calls render, which picks which child
 * is visible.
 */
package com.jalriro.ui.sketch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalriro.R;
import com.jalriro.imagezoom.UnboundedImageViewTouch;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.TouchDispatcher;
import com.jalriro.model.sketch.matrix.UnboundedImageViewContainer;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.pictureviewer.PictureViewerTask;

import org.json.JSONObject;

/**
 * This view has appearance of being infinite space while working with a very wide range of zoom levels.
 * Hosts an {@link UnboundedImageViewTouch} for pan & zoom capabilities with unbounded support.
 */
public class EnSketchView extends FrameLayout {
    /**
     * Fills the whole frame and receives the drawable's content and the zoom limits set in the
     * constructor.
     */
    final UnboundedImageViewTouch imageView;
    final ProgressBar progressBar;

    /**
     * Stays null until setParent runs, so delegating setters and the loader callback must not run
     * before that.
     */
    EnSketchViewDrawable drawable;
    final TouchDispatcher dispatcher;


    public void setCenterOnBoundsPadding(float padding) {
        imageView.setCenterOnBoundsPadding(padding);
    }

    public void setParent(BasePage parent, boolean editable, RectF position) {

        // Read by dispatchTouchEvent, so a read-only sketch gets no touches, not even pan or zoom.
        this.editable = editable;
        drawable = new EnSketchViewDrawable(
            new SketchDeviceConfig(getContext()),
            parent,
            new UnboundedImageViewContainer(imageView)
        );

        // MATRIX scale type lets the image view position the unbounded drawable with its own
        // pan/zoom matrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // Read-only sketches hide the grid, which also stops grid snap points from being offered.
        if (!editable) {
            setGridVisible(false);
        }

        imageView.setImageDrawable(drawable, position);
    }

    /***********
     * Helper functionality
     ********************/

    final float scaleMin = 0.00012207031f;
    final float scaleMax = 1024;

    /**
     * Lets setBackgroundPicture start loading at once only while attached; otherwise
     * onAttachedToWindow loads later.
     */
    boolean isAttached = false;
    boolean editable = false;

    /**
     * Builds the image view, the progress bar and the touch dispatcher.
     */
    public EnSketchView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(context.getResources().getColor(R.color.enWhite));

        imageView = new UnboundedImageViewTouch(context);
        imageView.setMinZoom(scaleMin);
        imageView.setMaxZoom(scaleMax);
        this.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        this.addView(progressBar, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));

        // dispatch to drawable, then to the image view
        dispatcher = new TouchDispatcher(new TouchDispatcher.Listener[]{
                new TouchDispatcher.Listener() {
                    @Override
                    public boolean filter(MotionEvent event) {
                        // Multi-finger pointer-downs are rejected for the drawable, so a pinch
                        // does not start a sketch edit.
                        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { // don't trigger mod on multi-finger touches
                            if (event.getPointerCount() > 1) {
                                return false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean dispatch(MotionEvent event) {
                        // Returns true only when the sketch state or a long-press highlight
                        // changed something.
                        return drawable.handleTouchEvent(event);
                    }
                }, new TouchDispatcher.Listener() {
                @Override
                public boolean dispatch(MotionEvent event) {
                    return imageView.dispatchTouchEvent(event);
                }
            }
        });

        // Sets the first visibility from the loader's state before any picture is given.
        render();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while not editable the event is never dispatched and false is
        // returned.
        return editable && dispatcher.onTouchEvent(ev);
    }

    // delegate to drawable:

    public void setOverlay(JSONObject overlay_spec) {
        drawable.setOverlay(overlay_spec);
    }

    public void centre() {
        // A null argument is passed as is; centring works from the drawable's centering bounds,
        // background included.
        imageView.centreOnBounds(null);
    }

    public void setGridVisible(boolean visible) {
        drawable.setGridVisible(visible);
    }

    public void setDrawBackground(boolean draw) {
        drawable.setDrawBackground(draw);
    }

    public void setOverlayText(String text) {
        drawable.setOverlayText(text);
    }

    public void setDrawMatrix(Matrix matrix) {
        imageView.setDrawMatrix(matrix);
    }

    public Matrix getDrawMatrix() {
        return imageView.getDrawMatrix();
    }

    public EnSketchViewDrawable getDrawable() {
        return drawable;
    }

    PictureViewerTask.Loader backgroundPictureLoader = new PictureViewerTask.Loader(new PictureViewerTask.OnLoaderStateChange() {
        @Override
        public void onLoaderStateState(PictureViewerTask.Loader loader, PictureViewerTask.LoaderState state) {

            if (state == PictureViewerTask.LoaderState.UNLOADED) {
                // Clearing the background lets the drawable release its reference to the old
                // bitmap.
                drawable.setBackground(null);
            } else if (state == PictureViewerTask.LoaderState.LOADED) {
                RefBitmap bitmap = loader.getBitmap();
                if (bitmap != null) {
                    // Takes a reference for the drawable, which decrements it when the background
                    // is replaced or cleared.
                    bitmap.increment();
                }
                drawable.setBackground(bitmap);
                // Recentres after the new background is set, so the centering bounds include the
                // bitmap's size.
                centre();
            }
            // Runs on every state change, so the spinner and image view follow the loader.
            render();
        }
    });

    public void setBackgroundPicture(Picture picture) {
        // Storing the picture while detached is enough; onAttachedToWindow loads it later.
        backgroundPictureLoader.setPicture(picture);
        if (isAttached) {
            backgroundPictureLoader.load(getContext());
        }
    }

    /*************
     * Rendering
     ********************/

    private void render() {

        // The image view is visible only in EMPTY or LOADED; UNLOADED, LOADING and ERROR all show
        // the progress bar instead.
        switch (backgroundPictureLoader.getState()) {
            case UNLOADED:
                imageView.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                break;
            case LOADING:
                imageView.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                break;
            case EMPTY:
                imageView.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                break;
            case LOADED:
                imageView.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                break;
            case ERROR:
                imageView.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        // load background pic here
        backgroundPictureLoader.load(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared before unloading, so a picture set while detached is only stored.
        isAttached = false;
        // unload bg image here
        backgroundPictureLoader.unload();
    }
}
