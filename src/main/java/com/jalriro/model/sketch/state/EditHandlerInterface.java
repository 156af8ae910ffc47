package com.jalriro.model.sketch.state;

import android.content.Context;

/**
 * An editing tool, which gives the sketch toolbar's minibar its text and an optional button
 * (null for none) with its action.
 */
public interface EditHandlerInterface {
    String getMinibarDescription(Context context);

    String getMinibarButton(Context context);

    void onMinibarButtonClick(SketchState<?> state);
}
