/*
 * Holds the colour and state types that interactive VDOM views use to restyle themselves: a Color
 * keeps one base ARGB value and derives pressed and disabled shades from it on demand, and State
 * reduces an Android drawable-state array to one of four values that the views switch on.
 */
package com.jalriro.page.vdom.ui;

import android.content.Context;
import android.util.StateSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.jalriro.util.EnDrawUtil;

/**
 * Types for user interaction colors and states of VDOM components.
 */
public final class Interaction {
    private Interaction() {
    }

    /**
     * Value type around a single ARGB int; equality and hash depend only on that int, so two
     * instances built from the same string compare equal.
     */
    public final static class Color {
        @ColorInt
        public final int normal;

        public Color(@ColorInt int normal) {
            this.normal = normal;
        }

        @ColorInt
        public int pressed() {
            return EnDrawUtil.darken(normal, .1f);
        }

        @ColorInt
        public int disabled() {
            return EnDrawUtil.lighten(normal, .2f);
        }

        /**
         * Returns null when EnDrawUtil.parseRgba yields null, so callers must handle an
         * unparseable string.
         */
        @Nullable
        public static Color fromRgbaString(String rgbaString) {
            Integer argb = EnDrawUtil.parseRgba(rgbaString);
            if (argb == null) {
                return null;
            }
            return new Color(argb);
        }

        @Override
        public boolean equals(Object o) {
            if (super.equals(o)) {
                return true;
            }
            if (o instanceof Color) {
                return normal == ((Color) o).normal;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Integer.valueOf(normal).hashCode();
        }
    }

    /**
     * Enum-fied version of Android drawable states. The {@link Color#pressed()}
     * and {@link Color#disabled()} colors are derived from the normal color.
     */
    public enum State {
        disabled, enabled, focused, pressed;

        public static State fromDrawableState(int[] drawableState) {
            return DrawableStateExtractor.fromDrawableState(drawableState);
        }

        /**
         * Extends View only to reach View's protected state-set constants; it is not instantiated
         * here.
         */
        private static class DrawableStateExtractor extends View {

            private DrawableStateExtractor(Context context) {
                super(context);
            }

            /**
             * Checks run from most to least specific, since stateSetMatches only asks that every
             * state in the spec be present: a set holding pressed, enabled and focused yields
             * pressed, one holding enabled and focused yields focused, and any set lacking enabled
             * falls through to disabled.
             */
            public static State fromDrawableState(int[] drawableState) {
                if (StateSet.stateSetMatches(PRESSED_ENABLED_STATE_SET, drawableState)) {
                    return pressed;
                }
                if (StateSet.stateSetMatches(ENABLED_FOCUSED_STATE_SET, drawableState)) {
                    return focused;
                }
                if (StateSet.stateSetMatches(ENABLED_STATE_SET, drawableState)) {
                    return enabled;
                }
                return disabled;
            }
        }
    }
}
