package com.jalriro.model.sketch.state;

import android.content.Context;

/**
 * A drawing tool, which tells the sketch toolbar's minibar what it does.
 */
public interface DrawHandlerInterface {
    String getMinibarDescription(Context context);
}
