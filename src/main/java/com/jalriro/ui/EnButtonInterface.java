package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;

/**
 * A view that EnButton2.EnButtonDrawable draws the background of: it reports whether it is held
 * down and takes the padding that the drawable's edges need.
 */
public interface EnButtonInterface {
    boolean isDepressed();

    void setPaddingAdjust(int left, int top, int right, int bottom);

    Resources getResources();

    Context getContext();
}
