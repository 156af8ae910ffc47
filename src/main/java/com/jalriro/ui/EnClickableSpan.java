/*
 * Abstract clickable text span; subclasses supply onClick, and this class only sets how the text
 * is drawn.
 */
package com.jalriro.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

public abstract class EnClickableSpan extends ClickableSpan {
    private AssetManager mgr;

    public EnClickableSpan(AssetManager mgr) {
        super();

        this.mgr = mgr;
    }

    /**
     * Does not call super, so the span gets neither the default underline nor the link color, only
     * bold text.
     */
    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
