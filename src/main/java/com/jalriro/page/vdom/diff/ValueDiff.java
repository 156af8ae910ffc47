/*
 * Compares one key across two JSON objects: Existence.check sorts it into absent, removed, added
 * or present in both, and the constructor then fixes hasChanged and next, the value read from
 * after. Each subclass only supplies the Extractor that reads its typed value.
 */
package com.jalriro.page.vdom.diff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.util.Equalizer;

import org.json.JSONObject;

public class ValueDiff<ExtractedValue> {

    /**
     * Indicates whether the value has changed compared to the value in before.
     */
    public final boolean hasChanged;

    /**
     * The value from after, if any.
     */
    @Nullable
    public final ExtractedValue next;

    /**
     * Package-private, so only subclasses here, each with its own extractor, build it; a null
     * before counts as the key missing from it.
     */
    ValueDiff(@Nullable JSONObject before, @NonNull JSONObject after,
              @NonNull String key, @NonNull Extractor<ExtractedValue> extractor) {
        switch (Existence.check(before, after, key)) {
            case existsInNeither:
                hasChanged = false;
                next = null;
                break;

            // Removal is a change even though next is null, which is what separates it from
            // existsInNeither.
            case removed:
                hasChanged = true;
                next = null;
                break;

            // Both values are read with the same extractor and compared with Equalizer.equals, so
            // 5 in both objects gives hasChanged false.
            case existsInBoth:
                next = extractor.extract(after, key);
                hasChanged = !Equalizer.equals(extractor.extract(before, key), next);
                break;

            case added:
            // The four constants are all handled, but the default lets the final fields count as
            // assigned on every path, which the compiler requires.
            default:
                hasChanged = true;
                next = extractor.extract(after, key);
                break;
        }
    }

    private enum Existence {
        existsInNeither,
        removed,
        added,
        existsInBoth;

        public static Existence check(@Nullable JSONObject before, @NonNull JSONObject after, String key) {
            // The before check comes first so a null before never reaches has().
            if (before != null && before.has(key)) {
                if (after.has(key)) {
                    return existsInBoth;
                } else {
                    return removed;
                }
            } else {
                if (after.has(key)) {
                    return added;
                } else {
                    return existsInNeither;
                }
            }
        }
    }

    interface Extractor<ExtractedValue> {
        /**
         * @return The value of the key, if any, null otherwise.
         */
        @Nullable
        ExtractedValue extract(@NonNull JSONObject json, @NonNull String key);
    }


}
