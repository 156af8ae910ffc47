/*
 * Diffs a key as a float by narrowing the result of JSONObject.optDouble, so a value such as 0.1
 * is compared after rounding to float precision.
 */
package com.jalriro.page.vdom.diff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class FloatDiff extends ValueDiff<Float> {

    private static final Extractor<Float> floatExtractor = (json, key) -> (float) json.optDouble(key);

    public FloatDiff(@Nullable JSONObject before, @NonNull JSONObject after, @NonNull String key) {
        super(before, after, key, floatExtractor);
    }
}
