package com.jalriro.imagezoom.utils;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Drawable for UnboundedImageView: its content may lie anywhere around the origin, so instead of
 * an intrinsic size it names the rectangle the view centres on.
 */
public abstract class UnboundedDrawable extends Drawable {

    /**
     * @return the content's rectangle in drawable coordinates; an empty one centres the origin
     */
    public abstract RectF getCenteringBounds();
}
