package com.jalriro.imagezoom.easing;

/**
 * An easing curve: easeOut(t, start, change, duration) gives the value at time t, going from
 * start to start + change as t goes from 0 to duration.
 */
public interface Easing extends it.sephiroth.android.library.easing.Easing {
}
