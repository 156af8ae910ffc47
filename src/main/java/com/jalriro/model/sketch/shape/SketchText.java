/*
 * Draws a text label at a sketch location, laid out centered within a scaled maximum width, with
 * optional padded background rectangle. The constructor fixes the layout, the bounds and the
 * background path once, using the chosen TextPosition to place the box relative to the location.
 * draw applies the view matrix to the canvas and then draws in sketch coordinates. Labels are
 * loaded from and saved to JSON with the location converted between dp and px.
 */
package com.jalriro.model.sketch.shape;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializableTextPaint;

import org.json.JSONException;
import org.json.JSONObject;

public class SketchText implements SketchShape {
    final PointF location;
    final Path background;
    final Paint background_paint;
    final RectF bounds;
    final SerializableTextPaint paint;
    final String text;
    final TextPosition position;
    final CenterStaticLayout layout;
    final float base_scale;
    final float background_padding;

    public enum TextPosition {
        /**
         * Centers the box horizontally on the location with its bottom edge on the location's y.
         */
        above {
            @Override
            RectF getBounds(PointF location, CenterStaticLayout layout) {
                // Integer division, so an odd width of 101 gives a half width of 50.
                int bound = layout.getWidth()/2;
                return new RectF(location.x - bound, location.y - layout.getHeight(),
                        location.x + bound, location.y);
            }
        },
        center {
            @Override
            RectF getBounds(PointF location, CenterStaticLayout layout) {
                int w_bound = layout.getWidth()/2;
                int h_bound = layout.getHeight()/2;
                return new RectF(location.x - w_bound, location.y - h_bound,
                        location.x + w_bound, location.y + h_bound);
            }
        };

        abstract RectF getBounds(PointF location, CenterStaticLayout layout);
    }

    /**
     * Wraps a center-aligned StaticLayout and measures its widest line, so bounds fit the text
     * actually laid out and not the full wrap width.
     */
    public static class CenterStaticLayout {
        final StaticLayout layout;
        final int max_line_width;

        CenterStaticLayout(String text, TextPaint paint, int width) {
            layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
            float max_line_width = 0;

            for (int i = 0; i < layout.getLineCount(); i++) {
                max_line_width = Math.max(max_line_width, layout.getLineWidth(i));
            }

            // Rounded to whole pixels so the TextPosition bounds use ints.
            this.max_line_width = Math.round(max_line_width);
        }

        public int getWidth() {
            return max_line_width;
        }

        public int getHeight() {
            return layout.getHeight();
        }

        public void draw(Canvas canvas) {
            canvas.save();
            // Moves left by half the unused wrap width so the widest line starts at x 0, e.g. a
            // 400 px layout with a widest line of 300 px is shifted by -50.
            canvas.translate(-(layout.getWidth()-max_line_width)/2, 0);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    public SketchText(SerializableTextPaint paint,
                      float base_scale,
                      PointF location,
                      String text,
                      TextPosition position)
    {
        this.paint = paint;
        this.base_scale = base_scale;
        // Copies the location so later changes to the caller's point do not move the label.
        this.location = new PointF(location.x, location.y);
        this.text = text;
        this.position = position;
        Context context = paint.getContext();

        Resources res = context.getResources();
        background_padding = res.getDimension(R.dimen.skipSmall)*base_scale;
        // Wrap width is the sketchTextWidth dimension times base_scale, rounded to whole pixels.
        layout = new CenterStaticLayout(text,
                paint.getTextPaint(base_scale),
                Math.round(res.getDimension(R.dimen.sketchTextWidth)*base_scale));

        bounds = position.getBounds(location, layout);
        // A negative inset grows the box by the padding on all four sides.
        bounds.inset(-background_padding, -background_padding);

        background_paint = paint.getBackPaint();

        // Without a back paint no background path is built and drawInSketchCoords skips it.
        if (background_paint == null) {
            background = null;
        } else {
            background = new Path();
            background.moveTo(bounds.left, bounds.top);
            background.lineTo(bounds.right, bounds.top);
            background.lineTo(bounds.right, bounds.bottom);
            background.lineTo(bounds.left, bounds.bottom);
            background.close();
        }
    }

    /**
     * Missing location keys default to 0; position is always above, because serialize does not
     * write it.
     */
    public SketchText(SketchDeviceConfig config, JSONObject data, float scale) {
        this(SerializableTextPaint.create(config.getContext(), data.optJSONObject("paint")),
            scale,
            new PointF(
                config.px((float) data.optDouble("location_x", 0)),
                config.px((float) data.optDouble("location_y", 0))),
            JsEnv.nonNullString(data, "text"),
            TextPosition.above);
    }

    public RectF getBounds() {
        return bounds;
    }

    public String getText() {
        return text;
    }

    public PointF getLocation() {
        return location;
    }

    public SerializableTextPaint getPaint() {
        return paint;
    }

    public SerializableTextPaint.TextSize getSize() {
        return paint.getSize();
    }

    public float getBaseScale() {
        return base_scale;
    }

    public TextPosition getPosition() {
        return position;
    }

    /**
     * drawBounds is not checked, so the label is drawn on every call; save and restore undo the
     * matrix applied to the canvas.
     */
    public void draw(Canvas canvas, QueryableMatrix matrixHelper, RectF drawBounds){
        canvas.save();
        matrixHelper.mutableTransformCanvas(canvas);
        drawInSketchCoords(canvas);
        canvas.restore();
    }

    public void drawInSketchCoords(Canvas canvas) {
        if (background != null) {
            canvas.drawPath(background, background_paint);
        }
        canvas.save();
        // Places the layout's top-left corner just inside the padding, so the text fills the
        // unpadded area of bounds.
        canvas.translate(bounds.left + background_padding, bounds.top + background_padding);
        layout.draw(canvas);
        canvas.restore();
    }

    public JSONObject serialize(SketchDeviceConfig deviceConfig) {
        JSONObject blob = new JSONObject();

        try {
            blob.put("text", text);
            blob.put("paint", paint.serialize());
            // Writes the location back in dp, the reverse of the px conversion in the JSON
            // constructor; position and base_scale are not stored.
            blob.put("location_x", deviceConfig.dp(location.x));
            blob.put("location_y", deviceConfig.dp(location.y));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return blob;
    }
}
