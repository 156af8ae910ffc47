package com.jalriro.imagezoom.easing;

/**
 * Cubic easing from the android-easing library.
 */
public class Cubic extends it.sephiroth.android.library.easing.Cubic implements Easing {
}
