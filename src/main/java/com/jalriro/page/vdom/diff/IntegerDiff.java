/*
 * Diffs an integer key using JSONObject.optInt, which truncates a double such as 2.7 to 2 and
 * reads non-numeric values as 0.
 */
package com.jalriro.page.vdom.diff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class IntegerDiff extends ValueDiff<Integer> {

    private static final Extractor<Integer> integerExtractor = JSONObject::optInt;

    public IntegerDiff(@Nullable JSONObject before, @NonNull JSONObject after, String key) {
        super(before, after, key, integerExtractor);
    }
}
