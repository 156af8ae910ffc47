/*
 * Renders a bordered rectangle over the bounds, with a different look for the pressed state. The
 * pressed flag comes from PressableDrawable, which also invalidates the drawable when the flag
 * changes. Paints for both states are built once in the constructor. The unpressed gradient shader
 * is rebuilt on every draw from the current bounds, so it always spans the drawable's present
 * height.
 */
package com.jalriro.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;

import androidx.annotation.NonNull;

/*
  This is a Drawable that draws a vertical gradient from transparent to translucent black,
  with a border around the whole thing. When pressed it draws a translucent fill instead.
 */
public class FloorFadeDrawable extends PressableDrawable {
    /**
     * Both stroke paints share one width; only their colours differ.
     */
    final Paint border_paint_normal;

    final Paint border_paint_pressed;
    final Paint background_paint_pressed;

    public FloorFadeDrawable(int stroke_width, int border_color_normal, int border_color_pressed) {
        border_paint_normal = new Paint();
        border_paint_normal.setStyle(Paint.Style.STROKE);
        border_paint_normal.setColor(border_color_normal);
        border_paint_normal.setStrokeWidth(stroke_width);

        border_paint_pressed = new Paint();
        border_paint_pressed.setStyle(Paint.Style.STROKE);
        border_paint_pressed.setColor(border_color_pressed);
        border_paint_pressed.setStrokeWidth(stroke_width);

        // The pressed fill reuses the RGB of the pressed border colour at alpha 0x7F, roughly half
        // opacity, so the fill and border share a hue.
        background_paint_pressed = new Paint();
        background_paint_pressed.setStyle(Paint.Style.FILL);
        background_paint_pressed.setColor(
                Color.argb(0x7F,
                        Color.red(border_color_pressed),
                        Color.green(border_color_pressed),
                        Color.blue(border_color_pressed))
        );
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();

        if (isPressed()) {
            // The fill goes down before the stroke so the border stays visible on top.
            canvas.drawRect(bounds, background_paint_pressed);
            canvas.drawRect(bounds, border_paint_pressed);
        } else {
            // The gradient runs from the top to the bottom of the bounds, with stops at 0, 0.75
            // and 1. For 200px-tall bounds, alpha rises to 0x33 at 150px and to 0x99 at the
            // bottom. CLAMP holds the end colours outside that span.
            LinearGradient gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                    new int[]{
                            Color.argb(0, 0, 0, 1),
                            Color.argb(0x33, 0, 0, 0),
                            Color.argb(0x99, 0, 0, 0)
                    },
                    new float[]{
                            0,
                            0.75f,
                            1
                    },
                    Shader.TileMode.CLAMP);

            Paint gradient_paint = new Paint();
            gradient_paint.setShader(gradient);

            // draw up the background gradient
            canvas.drawRect(bounds, gradient_paint);

            // draw the border
            canvas.drawRect(bounds, border_paint_normal);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
