/*
 * Static hit tests decide whether a touch at (x, y) in sketch coordinates, widened by the touch
 * slop, lands on a given shape. Most shape kinds build a square around the touch and hand it to
 * the shape's own hit check. Paths are tested against their fill and then sampled along their
 * outline. The methods share the static scratch objects below, so calls must come from one thread
 * at a time.
 */
package com.jalriro.model.sketch.state.util;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;

import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.shape.SketchArea;
import com.jalriro.model.sketch.shape.SketchArrow;
import com.jalriro.model.sketch.shape.SketchChamber;
import com.jalriro.model.sketch.shape.SketchMeasurement;
import com.jalriro.model.sketch.shape.SketchNode;
import com.jalriro.model.sketch.shape.SketchPath;
import com.jalriro.model.sketch.shape.SketchRoom;
import com.jalriro.model.sketch.shape.SketchText;
import com.jalriro.util.EnDrawUtil;

public class HitTest
{
    /**
     * Scratch rectangle reused by every test except text; each call resets it before use.
     */
    final static RectF bounds = new RectF();
    final static Region clip = new Region();
    final static Region region = new Region();
    final static PathMeasure measure = new PathMeasure();
    final static float[] path_point = new float[2];

    /**
     * The slop is ignored here, so a text is hit only when the touch lies inside its exact bounds.
     */
    public static boolean text(SketchText text, SketchTouchSlop slop, float x, float y)
    {
        return text.getBounds().contains(x, y);
    }

    public static boolean path(SketchPath sketch_path, SketchTouchSlop slop, float x, float y)
    {
        final float slopDistance = slop.getSketchTouchSlop();
        final Path path = sketch_path.getPath().getPath();

        bounds.set(sketch_path.getPath().getBounds());
        // A negative inset grows the rectangle by the slop on every side, e.g. bounds 0..100 with
        // slop 8 become -8..108, giving a cheap early reject.
        bounds.inset(-slopDistance, -slopDistance);

        if (! bounds.contains(x, y))
            return false;

        if (sketch_path.hasFill())
        {
            // Square of side 2 * slop around the touch, rounded to whole pixels because Region
            // works in integers.
            clip.set(Math.round(x - slopDistance), Math.round(y - slopDistance), Math.round(x + slopDistance), Math.round(y + slopDistance));
            // setPath returns true when the clipped region is non-empty, meaning the filled path
            // overlaps the square around the touch.
            if (region.setPath(path, clip))
                return true;
        }

        // Reached for unfilled paths or when the fill missed; the outline is walked without
        // closing it.
        measure.setPath(path, false);

        final float length = measure.getLength();
        // slopDistance / screen slop converts screen units to sketch units, so the step equals 10
        // screen units, e.g. slop 8 over screen slop 16 gives a step of 5.
        final float step = slopDistance / slop.getScreenTouchSlop() * 10f;  // Minimum advance along the path per sample
        float p = 0.0f;

        while (p < length)
        {
            measure.getPosTan(p, path_point, null);
            if (SketchTouchSlop.withinThreshold(x, y, path_point[0], path_point[1], slopDistance))
                return true;

            // Advancing by the current distance to the touch skips stretches far from the finger,
            // e.g. 40 units away jumps 40, while the fixed step keeps samples dense near the
            // touch.
            p += Math.max(SketchTouchSlop.distance(x, y, path_point[0], path_point[1]), step);
        }

        return false;
    }

    /**
     * Turns the touch into a square of side 2 * slop and leaves the decision to the room's own hit
     * check; the area, chamber, measurement and arrow tests below work the same way.
     */
    public static boolean room(SketchRoom sketch_room, SketchTouchSlop slop, float x, float y)
    {
        bounds.set(x, y, x, y);
        bounds.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());
        return sketch_room.hit(bounds);
    }

    public static boolean area(SketchArea sketch_area, SketchTouchSlop slop, float x, float y)
    {
        bounds.set(x, y, x, y);
        bounds.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());
        return sketch_area.hit(bounds);
    }

    public static boolean chamber(SketchChamber sketch_chamber, SketchTouchSlop slop, float x, float y)
    {
        bounds.set(x, y, x, y);
        bounds.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());
        return sketch_chamber.hit(bounds);
    }

    public static boolean measurement(SketchMeasurement sketch_measurement, SketchTouchSlop slop, float x, float y)
    {
        bounds.set(x, y, x, y);
        bounds.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());
        return sketch_measurement.hit(bounds);
    }

    public static boolean arrow(SketchArrow sketch_arrow, SketchTouchSlop slop, float x, float y)
    {
        bounds.set(x, y, x, y);
        bounds.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());
        return sketch_arrow.hit(bounds);
    }

    public static boolean node(final SketchNode sketch_node, SketchTouchSlop slop, float x, float y)
    {
        bounds.set(x, y, x, y);
        // Nodes in the "moisture" namespace are tested with bounds scaled by the drawable scale;
        // all other nodes use their unscaled bounds.
        final RectF nodeBounds = sketch_node.getNamespace().equals("moisture")
            ? sketch_node.getScaledBounds(slop.getDrawableScale()) : sketch_node.getBounds();
        bounds.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());
        return EnDrawUtil.overlap(bounds, nodeBounds);
    }
}
