/*
 * Diffs a string key using JSONObject.optString, which turns a number stored under the key into
 * its string form before comparing.
 */
package com.jalriro.page.vdom.diff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class StringDiff extends ValueDiff<String> {

    private static final Extractor<String> stringExtractor = JSONObject::optString;

    public StringDiff(@Nullable JSONObject before, @NonNull JSONObject after, String key) {
        super(before, after, key, stringExtractor);
    }
}
