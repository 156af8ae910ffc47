package com.jalriro.model.sketch.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.matrix.QueryableMatrix;

import org.json.JSONObject;

/**
 * Something drawn in a sketch. Each shape overrides the members that apply to it.
 */
public interface SketchShape {
    /**
     * Whether the shape is complete enough to keep.
     */
    default boolean isValid() {
        return true;
    }

    default RectF getBounds() {
        return new RectF();
    }

    default void draw(Canvas canvas, QueryableMatrix viewMatrix, RectF clipBounds) {
    }

    /**
     * Whether the shape lies under area; by default, whether its bounds meet it.
     */
    default boolean hit(RectF area) {
        return RectF.intersects(getBounds(), area);
    }

    /**
     * Null for a shape that is not saved with the sketch.
     */
    default JSONObject serialize(SketchDeviceConfig deviceConfig) {
        return null;
    }
}
