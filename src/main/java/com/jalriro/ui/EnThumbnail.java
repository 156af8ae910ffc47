/*
 * Shows a Picture's bitmap scaled into this view's measured size, loading it off the UI thread.
 * update() waits for a non-zero size, cancels any running load, and submits a Task built with the
 * scale's sample-size computer to Picture.threadpool. The Task hands its result back through
 * EventLoop.runOnUiThread to setImageBitmap, which drops results from any task other than the
 * current task_token. The view holds one reference on the displayed RefBitmap and decrements it
 * whenever that bitmap is replaced, cleared or the view is detached. A missing or failed bitmap
 * shows a placeholder instead.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.WithBitmap;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.model.picture.sample.DimensionSampleSizeComputer;
import com.jalriro.model.picture.sample.FitDimensionSampleSizeComputer;
import com.jalriro.model.picture.sample.SampleSizeComputer;

import de.jkeylockmanager.manager.exception.KeyLockManagerInterruptedException;
import de.jkeylockmanager.manager.exception.KeyLockManagerTimeoutException;

import java.io.IOException;
import java.util.concurrent.Future;

public class EnThumbnail extends FrameLayout {

    /**
     * Loads one bitmap for one request; the Task object itself is the token the view compares with
     * task_token to reject stale results.
     */
    public static class Task implements Runnable {
        private final static String TAG = "EnThumbnail.Task";
        EnThumbnail view;
        SampleSizeComputer sampler;
        boolean should_animate;
        private Picture picture;

        public Task(EnThumbnail view, SampleSizeComputer sampler, Picture picture) {
            this.view = view;
            this.sampler = sampler;
            this.picture = picture;
            // Animate only when the bitmap isn't already cached for this sampler at index 0, so a
            // cached image appears without a fade. This runs inside update() before the task is
            // submitted, so showLoading clears the old image right away.
            should_animate = !picture.isBitmapCached(sampler, 0);
            if (should_animate) {
                // clear the old bitmap until the picture is loaded
                view.showLoading();
            }
        }

        /**
         * num_retries counts attempts; the error handlers pass 5 to force the give-up branch, and
         * the null bitmap posted there makes setImageBitmap show the placeholder.
         */
        final void getBitmap(int num_retries) {
            // Interruption comes from task_future.cancel(true); the placeholder post that follows
            // is ignored by setImageBitmap because task_token was already nulled or replaced.
            if (Thread.currentThread().isInterrupted() || num_retries >= 5) {
                // still couldn't get it; give up and show a placeholder
                EventLoop.runOnUiThread(() -> view.setImageBitmap(this, null, should_animate));
                return;
            }
            // The callback hands over one reference on the bitmap, which setImageBitmap either
            // keeps as the displayed bitmap or decrements.
            picture.getBitmap(view.getContext(), sampler, 0, new WithBitmap() {
                @Override
                public void withBitmap(RefBitmap bitmap) {
                    // now that we found the Picture, check the view
                    EventLoop.runOnUiThread(() -> view.setImageBitmap(Task.this, bitmap, should_animate));
                }

                @Override
                public void onIOException(IOException e) {
                    Log.i(TAG, "IO error", e);

                    // give up and show a placeholder
                    getBitmap(5);
                }

                @Override
                    public void onOutOfMemoryError(OutOfMemoryError e) {
                    // Try again, at half zoom level
                    Picture.lowMemory();
                    // Each out-of-memory retry doubles the subsample on the task's sampler:
                    // starting from s, attempts 0 to 4 decode at s, 2s, 4s, 8s and 16s, and a
                    // fifth failure calls getBitmap(5), which shows the placeholder.
                    sampler.setSubsample(sampler.getSubsample() * 2);
                    getBitmap(num_retries + 1);
                }

                @Override
                public void onLockInterrupted(KeyLockManagerInterruptedException e) {
                    // An interrupted lock wait gets no retry and goes straight to the placeholder
                    // path.
                    getBitmap(5);
                }

                @Override
                public void onLockTimeout(KeyLockManagerTimeoutException e) {
                    Log.i(TAG, "Lock timed out", e);

                    // give up and show a placeholder
                    getBitmap(5);
                }
            });
        }

        @Override
        public void run() {
            getBitmap(0);
        }
    }

    /**
     * Pairs how the bitmap is subsampled for the view size with how the ImageView scales it;
     * update() uses the sampler and showBitmap the scale type.
     */
    public enum ThumbnailScale {
        /** Fill as much of #width x #height as possible, without distorting the aspect ratio. Crop the rest */
        cover {
            @Override
            SampleSizeComputer createSampler(int width, int height) {
                return new DimensionSampleSizeComputer(width, height);
            }

            @Override
            ImageView.ScaleType getScaleType() {
                return ImageView.ScaleType.CENTER_CROP;
            }
        },
        /** Keep the whole image; scale the image as small as possible while not larger than #width x #height. Don't upscale */
        contain {
            @Override
            SampleSizeComputer createSampler(int width, int height) {
                return new FitDimensionSampleSizeComputer(width, height);
            }
            @Override
            ImageView.ScaleType getScaleType() {
                return ImageView.ScaleType.CENTER_INSIDE;
            }
        };

        abstract SampleSizeComputer createSampler(int width, int height);
        abstract ImageView.ScaleType getScaleType();
    }

    /**
     * The RefBitmap currently shown in image; this view owns one reference on it while it is
     * non-null.
     */
    private RefBitmap bitmap = null;
    /**
     * width and height stay 0 until onSizeChanged, and update() does nothing until both are
     * non-zero.
     */
    private int height = 0;
    private ImageView image;
    private Picture picture = null;
    /**
     * Resource id shown when there is no picture or it isn't valid; 0 unless set by the XML
     * attribute or setPlaceholder.
     */
    private int placeholder;
    private int width = 0;
    private ThumbnailScale scale = ThumbnailScale.cover;

    /**
     * The only task whose result may be displayed; nulling or replacing it makes any pending
     * result from the old task be discarded.
     */
    private Task task_token = null;
    private Future<?> task_future = null;

    public EnThumbnail(Context ctx) {
        super(ctx);

        // Both constructors add a full-size, centered ImageView as the only child, and every show
        // method draws into it.
        image = new ImageView(ctx);
        image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                               LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(image);

        showLoading();
    }

    public EnThumbnail(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        image = new ImageView(ctx);
        image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                               LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(image);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EnThumbnail);
        // Index 0 of the EnThumbnail styleable; a missing attribute yields 0.
        placeholder = a.getResourceId(0, 0);
        a.recycle();

        showLoading();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (task_token != null) {
            // cancelThread
            task_token = null;
        }
        if (task_future != null) {
            // cancel(true) interrupts the worker, and with the token already cleared no later
            // result from it is kept.
            task_future.cancel(true);
            task_future = null;
        }

        // The displayed bitmap is released while detached; width and height are kept, so update()
        // in onAttachedToWindow can load it again.
        image.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.decrement();
            bitmap = null;
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        update();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // grab my own dimensions, now that I know them
        width = w;
        // A size change restarts the load so the sampler matches the new size.
        height = h;

        update();
    }

    public void setImageBitmap(Task token, RefBitmap newBitmap, boolean should_animate) {
        // A result from a cancelled or replaced task is released here, since the view won't hold
        // it.
        if (token != task_token) {
            if (newBitmap != null) {
                newBitmap.decrement();
            }
            return;
        }

        if (newBitmap != null) {
            showBitmap(newBitmap, should_animate);
        } else {
            showPlaceholder();
        }
    }

    public void setPicture(Picture picture) {
        // Defaults to cover scaling.
        setPicture(picture, ThumbnailScale.cover);
    }

    /**
     * Changing the picture or scale always cancels the current load; if the size isn't known yet,
     * update() returns and loading waits for onSizeChanged.
     */
    public void setPicture(Picture picture, ThumbnailScale scale) {
        // cancelThread existing task
        if (task_token != null) {
            task_token = null;
        }
        if (task_future != null) {
            task_future.cancel(true);
            task_future = null;
        }

        this.picture = picture;
        this.scale = scale;

        update();
    }

    public void setPlaceholder(int placeholder) {
        this.placeholder = placeholder;
        // update() restarts the load when a picture is set, or shows the new placeholder when none
        // is.
        update();
    }

    private void showBitmap(RefBitmap new_bitmap, boolean should_animate) {
        RefBitmap oldbitmap = bitmap;
        bitmap = new_bitmap;

        // The new bitmap is installed before the old reference is decremented, so the ImageView
        // never shows a bitmap this view has already released.
        image.setImageBitmap(new_bitmap.getBitmap());
        image.setScaleType(scale.getScaleType());

        if (oldbitmap != null) {
            oldbitmap.decrement();
        }

        if (should_animate) {
            image.startAnimation(Jalriro.fadeInAnimation());
        }
    }

    private void showPlaceholder() {
        // The bitmap is detached from the ImageView before its reference is given up.
        image.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.decrement();
        }
        bitmap = null;

        // A valid picture that still produced no bitmap gets the no-network drawable; a null or
        // invalid picture gets the configured placeholder.
        image.setImageResource(picture != null && picture.isValid()
                                    ? R.drawable.placeholder_nonetwork
                                    : placeholder);
        // CENTER draws the placeholder at its own size without scaling.
        image.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Clears the image and drops the held reference; nothing is drawn in its place.
     */
    private void showLoading() {
        image.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.decrement();
        }
        bitmap = null;

        // TODO loading indicator?
    }

    private void update() {
        // First, wait until you know the image size, before
        // trying to load and decode a potentially HUGE image.
        if (width == 0 || height == 0) {
            return;
        }

        // Any earlier task is abandoned before a new one starts, so only the newest Task's result
        // can match task_token.
        if (task_token != null) {
            task_token = null;
        }
        if (task_future != null) {
            task_future.cancel(true);
            task_future = null;
        }
        if (picture != null) {
            // The Task constructor may call showLoading, clearing the current image, before the
            // task runs on Picture.threadpool.
            task_token = new Task(this, scale.createSampler(width, height), picture);
            task_future = Picture.threadpool.submit(task_token);
        } else {
            // use placeholder
            showPlaceholder();
        }
    }
}
