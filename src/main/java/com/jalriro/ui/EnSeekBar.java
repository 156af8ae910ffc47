/*
 * Seek bar that swaps in the app's scrubber drawables for its progress track and thumb; both
 * constructors call init, so bars built in code and inflated from layouts look the same.
 */
package com.jalriro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.jalriro.R;

public class EnSeekBar extends SeekBar {

    public EnSeekBar(Context context) {
        super(context);
        init(context);
    }

    public EnSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.en_scrubber_progress));
        setThumb(ContextCompat.getDrawable(context, R.drawable.en_scrubber_control));
    }
}
