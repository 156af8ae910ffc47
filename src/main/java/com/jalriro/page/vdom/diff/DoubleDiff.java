/*
 * Diffs a double-valued key using JSONObject.optDouble, so a present value that cannot be read as
 * a number reads as NaN.
 */
package com.jalriro.page.vdom.diff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class DoubleDiff extends ValueDiff<Double> {

    private static final Extractor<Double> doubleExtractor = JSONObject::optDouble;

    public DoubleDiff(@Nullable JSONObject before, @NonNull JSONObject after, @NonNull String key) {
        super(before, after, key, doubleExtractor);
    }
}
