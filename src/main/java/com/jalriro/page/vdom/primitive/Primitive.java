/*
 * Base type for the vdom primitives: each exposes one root view, updates it in render from old and
 * new props, and releases resources in destroy. oldProps may be null. Subclasses share
 * renderStyled to apply background color and padding changes to any view.
 */
package com.jalriro.page.vdom.primitive;

import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;

import com.jalriro.model.sketch.serializable.SerializablePaint;
import com.jalriro.page.vdom.diff.FloatDiff;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONObject;

public abstract class Primitive {
    /**
     * Apply changes of basic View styling props (background color, padding) between oldProps and newProps.
     * @param view View to style.
     * @param oldProps Old props.
     * @param newProps New props.
     */
    static void renderStyled(
            @NonNull final View view,
            @Nullable final JSONObject oldProps,
            @NonNull final JSONObject newProps
    ) {
        // update background color.
        final StringDiff bgColorDiff = new StringDiff(oldProps, newProps, "backgroundColor");
        // A removed "backgroundColor" clears the background; any other value becomes a
        // ColorDrawable.
        if (bgColorDiff.hasChanged) {
            view.setBackground(
                    bgColorDiff.next == null
                            ? null
                            : new ColorDrawable(
                            SerializablePaint.colorFromString(bgColorDiff.next, 0xff000000)
                    )
            );
        }
        // update padding.
        final FloatDiff padLeftDiff = new FloatDiff(oldProps, newProps, "paddingLeft");
        final FloatDiff padTopDiff = new FloatDiff(oldProps, newProps, "paddingTop");
        final FloatDiff padRightDiff = new FloatDiff(oldProps, newProps, "paddingRight");
        final FloatDiff padBottomDiff = new FloatDiff(oldProps, newProps, "paddingBottom");
        // When any side changed, all four are set in one call. Sides without a new value keep the
        // view's current pixel padding, so a removed padding prop does not reset to 0.
        if (padLeftDiff.hasChanged || padTopDiff.hasChanged || padRightDiff.hasChanged
                || padBottomDiff.hasChanged) {
            final DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            view.setPadding(
                    asPixels(metrics, view.getPaddingLeft(), padLeftDiff.next),
                    asPixels(metrics, view.getPaddingTop(), padTopDiff.next),
                    asPixels(metrics, view.getPaddingRight(), padRightDiff.next),
                    asPixels(metrics, view.getPaddingBottom(), padBottomDiff.next)
            );
        }
    }

    /**
     * Returns defaultPx for a null value and otherwise converts dp with dpToPxOffset; for example,
     * at density 2.0, 8 dp gives 16 px.
     */
    private static int asPixels(
            @NonNull final DisplayMetrics metrics,
            @Px int defaultPx,
            @Nullable final Float dp
    ) {
        return dp != null ? EnDrawUtil.dpToPxOffset(metrics, dp) : defaultPx;
    }

    /**
     * The subclasses here create this view in their constructor and return the same instance every
     * time.
     */
    @NonNull
    public abstract View getRootView();

    public abstract void render(
            @NonNull final RenderPass pass,
            @Nullable final JSONObject oldProps,
            @NonNull final JSONObject newProps
    );

    public abstract void destroy(@NonNull final JSONObject props);
}
