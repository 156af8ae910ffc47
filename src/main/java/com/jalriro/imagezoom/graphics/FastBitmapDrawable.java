package com.jalriro.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * The imagezoom library's bitmap drawable: draws the bitmap at the origin, at the bitmap's own
 * size, which is also its intrinsic size.
 */
public class FastBitmapDrawable extends it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable {

    public FastBitmapDrawable(Bitmap b) {
        super(b);
    }
}
