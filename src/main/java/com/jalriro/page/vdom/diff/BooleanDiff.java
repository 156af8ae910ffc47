/*
 * Diffs a boolean key between two JSON objects using JSONObject.optBoolean, so a present value
 * that is neither a boolean nor its string form reads as false.
 */
package com.jalriro.page.vdom.diff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class BooleanDiff extends ValueDiff<Boolean> {

    private static final Extractor<Boolean> integerExtractor = JSONObject::optBoolean;

    public BooleanDiff(@Nullable JSONObject before, @NonNull JSONObject after, String key) {
        super(before, after, key, integerExtractor);
    }
}
