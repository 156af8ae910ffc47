/*
 * Decodes a Picture into a counted bitmap on a worker thread and posts the result, or null,
 * through EventLoop.runOnUiThread. run asks the Picture for a bitmap at a given rotation and
 * retries with a larger subsample after out-of-memory errors; interruption and other failures end
 * with null. Loader wraps one such task in a state machine (EMPTY, UNLOADED, LOADING, LOADED,
 * ERROR), reports each change to a callback and discards results from tasks it has replaced.
 */
package com.jalriro.page.internal.pictureviewer;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.WithBitmap;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.model.picture.sample.SampleSizeComputer;

import de.jkeylockmanager.manager.exception.KeyLockManagerInterruptedException;
import de.jkeylockmanager.manager.exception.KeyLockManagerTimeoutException;

import java.io.IOException;
import java.util.concurrent.Future;

public class PictureViewerTask implements Runnable
{
    public interface OnPictureViewerDone
    {
        public void onPictureViewerDone(final RefBitmap bitmap);
    }
    
    /**
     * Shared by every retry of this task, so each doubling carries into the next attempt.
     */
    final SampleSizeComputer sampler = new SampleSizeComputer();
    
    private static final String TAG = "PictureViewerTask";
    
    private Context context;
    private Picture picture;
    private int rotation;

    OnPictureViewerDone viewer_done;
    
    public PictureViewerTask(final Context                context,
                             final Picture                picture,
                             final int                    rotation,
                             final OnPictureViewerDone    viewer_done)
    {
        this.context      = context;
        this.picture      = picture;
        this.rotation     = rotation;
        this.viewer_done  = viewer_done;
    }

    @Override
    public void run()
    {
        getBitmap(0);
    }

    final void getBitmap(final int retries)
    {
        // Five is the ceiling: the other failure handlers pass 5 to end at once, and out-of-memory
        // errors count up from 0, so the fifth one delivers null.
        if (Thread.currentThread().isInterrupted() || retries >= 5)
        {
            EventLoop.runOnUiThread(() -> viewer_done.onPictureViewerDone(null));
            return;
        }

        // A decoded bitmap is posted unchanged, so the receiver takes over its reference.
        picture.getBitmap(context, sampler, rotation, new WithBitmap() {
            @Override
            public void withBitmap(final RefBitmap bitmap)
            {
                EventLoop.runOnUiThread(() -> viewer_done.onPictureViewerDone(bitmap));
            }

            @Override
            public void onIOException(final IOException e)
            {
                Log.i(TAG, "IO error", e);
                getBitmap(5);
            }

            @Override
            public void onOutOfMemoryError(final OutOfMemoryError e)
            {
                // After signalling low memory, doubles the subsample (e.g. 2 becomes 4) and tries
                // again with one more retry counted.
                Picture.lowMemory();
                sampler.setSubsample(sampler.getSubsample() * 2);
                getBitmap(retries + 1);
            }

            @Override
            public void onLockInterrupted(final KeyLockManagerInterruptedException e)
            {
                getBitmap(5);
            }

            @Override
            public void onLockTimeout(final KeyLockManagerTimeoutException e)
            {
                Log.i(TAG, "Lock timed out", e);
                getBitmap(5);
            }
        });
    }
    
    /**
     * EMPTY means no valid picture, UNLOADED a picture without a bitmap, LOADING a running task,
     * then LOADED or ERROR.
     */
    public enum LoaderState
    {
        EMPTY,
        UNLOADED,
        LOADING,
        LOADED,
        ERROR,
    }
    
    public interface OnLoaderStateChange
    {
        void onLoaderStateState(final Loader loader, final LoaderState state);
    }
    
    /**
     * Holds at most one picture, one pending future and one counted bitmap; state changes go
     * through setState so the callback sees each one.
     */
    public static class Loader
    {
        final OnLoaderStateChange callback;
        
        LoaderState state = LoaderState.EMPTY;
        Picture picture;
        Future<?> future;
        RefBitmap bitmap;
        
        public Loader(final OnLoaderStateChange callback)
        {
            this.callback = callback;
        }
        
        /**
         * Cancels any running load and releases the held bitmap, leaving the state for the caller
         * to set.
         */
        private void nukeExisting()
        {
            if (future != null)
            {
                future.cancel(true);
                future = null;
            }
            
            if (bitmap != null)
            {
                bitmap.decrement();
                bitmap = null;
            }
        }
        
        public void setPicture(@Nullable final Picture picture)
        {
            nukeExisting();
    
            if (picture == null || !picture.isValid())
            {
                this.picture = null;
                setState(LoaderState.EMPTY);
                return;
            }
    
            this.picture = picture;
            setState(LoaderState.UNLOADED);
            future = null;
        }
        
        public void load(@NonNull final Context context)
        {
            // Only an UNLOADED loader starts a task, so repeated calls do nothing; after ERROR,
            // setPicture must run again before another load.
            if (state != LoaderState.UNLOADED)
                return;
            
            setState(LoaderState.LOADING);
            
            //  the task's own future, so that results of stale tasks are dropped
            final Future<?>[] self = new Future<?>[ 1 ];
            self[ 0 ] = this.future = Picture.threadpool.submit(new PictureViewerTask(context, picture, 0, (final RefBitmap _ref) -> {
                // A mismatch means setPicture, unload or a newer load has moved on, so the
                // delivered bitmap is released and the state is left alone.
                if (self[ 0 ] != future)
                {
                    if (_ref != null)
                        _ref.decrement();
                    return;
                }
    
                future = null;
                
                if (bitmap != null)
                {
                    bitmap.decrement();
                    bitmap = null;
                }
                
                // Null means the task gave up after interruption, an IO or lock failure, or five
                // out-of-memory errors.
                if (_ref == null)
                {
                    bitmap = null;
                    setState(LoaderState.ERROR);
                    return;
                }
                
                bitmap = _ref;
                setState(LoaderState.LOADED);
            }));
        }
        
        /**
         * Only LOADING or LOADED can be unloaded; the work is cancelled or freed and the state
         * returns to UNLOADED so load can run again.
         */
        public void unload()
        {
            if (state != LoaderState.LOADING && state != LoaderState.LOADED)
                return;
            
            nukeExisting();
            setState(LoaderState.UNLOADED);
        }
        
        /**
         * The callback fires on every call, even when the state is unchanged.
         */
        void setState(final LoaderState state)
        {
            this.state = state;
            callback.onLoaderStateState(this, state);
        }
        
        public RefBitmap getBitmap() { return bitmap; }
        public LoaderState getState() { return state; }
    }
}
