/*
 * Parses an SVG resource during construction, renders it into a PictureDrawable on a background
 * thread, and sets the result on the given ImageView when the task completes. If parsing fails,
 * svg stays null, doInBackground yields null and the view's drawable is set to null.
 */
package com.jalriro.util;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class SVGLoader extends AsyncTask<Void, Void, Drawable> {

    private static final String TAG = "SVGLoader";

    private interface SVGCallback {

        void onFinish(@Nullable Drawable drawable);

    }

    @Nullable
    private SVG svg;

    @NonNull
    private final SVGCallback callback;

    public SVGLoader(@NonNull ImageView view, int res) {
        Context context = view.getContext();

        try {
            // Parsing runs on the constructing thread; only rendering is deferred to the
            // background.
            this.svg = SVG.getFromResource(context, res);
        } catch (SVGParseException e) {
            Log.e(TAG, "Could not parge SVG", e);

            this.svg = null;
        }

        // Captures the view so the result is applied to it without the caller keeping a reference.
        callback = drawable -> {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            view.setImageDrawable(drawable);
        };
    }

    @Override
    protected Drawable doInBackground(Void... voids) {
        if (svg == null)
            return null;

        Picture picture = svg.renderToPicture();
        return new PictureDrawable(picture);
    }

    @Override
    protected void onPostExecute(@Nullable Drawable drawable) {
        // AsyncTask runs onPostExecute on the UI thread, so touching the view here is allowed.
        callback.onFinish(drawable);
    }

}
