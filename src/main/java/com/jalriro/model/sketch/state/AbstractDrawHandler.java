/*
 * Shared base for the sketch drawing handlers. It fixes their state type through StateHandler and
 * supplies two static helpers that turn an ARGB color into a localized label for the minibar text.
 * Each helper checks the color against the app's named palette colors in a fixed order with
 * EnDrawUtil.match. It returns the first match's string and falls back to "?" when nothing
 * matches.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.jalriro.R;
import com.jalriro.util.EnDrawUtil;

public abstract class AbstractDrawHandler<S> extends StateHandler<S> implements DrawHandlerInterface {

    protected AbstractDrawHandler(StateOwner owner) {
        super(owner);
    }

    @Override
    abstract public String getMinibarDescription(Context context);

    /**
     * Stroke labels cover black, blue, red, green and white. A color that matches none of them,
     * such as a custom gray, yields "?".
     */
    public static String getStrokeDescription(Context context, int color) {
        Resources res = context.getResources();
        if (EnDrawUtil.match(color, res.getColor(R.color.enBlack))) {
            return res.getString(R.string.sketch_stroke_black);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enBlue))) {
            return res.getString(R.string.sketch_stroke_blue);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enRed))) {
            return res.getString(R.string.sketch_stroke_red);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enGreen))) {
            return res.getString(R.string.sketch_stroke_green);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enWhite))) {
            return res.getString(R.string.sketch_stroke_white);
        }
        return "?";
    }

    public static String getFillDescription(Context context, int color) {
        Resources res = context.getResources();
        // Transparent appears only among the fill labels, and white only among the stroke labels.
        if (EnDrawUtil.match(color, Color.TRANSPARENT)) {
            return res.getString(R.string.sketch_fill_transparent);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enBlack))) {
            return res.getString(R.string.sketch_fill_black);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enBlue))) {
            return res.getString(R.string.sketch_fill_blue);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enRed))) {
            return res.getString(R.string.sketch_fill_red);
        }
        if (EnDrawUtil.match(color, res.getColor(R.color.enGreen))) {
            return res.getString(R.string.sketch_fill_green);
        }
        return "?";
    }

}
