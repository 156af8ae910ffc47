/*
 * Supplies cached text paints for sketch labels. Each holds a TextPaint in the foreground color,
 * an optional translucent background fill, and a highlight stroke in the brand's primary color.
 * Instances are shared through a static map keyed by both colors and the TextSize ordinal, so
 * create returns one object per combination. The text size is not fixed on the paint: getTextPaint
 * sets it on each call from the TextSize dimension times a scale the caller gives. JSON holds the
 * colors as '#' strings and the size as its ordinal.
 */
package com.jalriro.model.sketch.serializable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.jalriro.R;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.JalriroError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SerializableTextPaint extends SerializablePaint {
    private static final String TAG = "SerializablePaint";

    /**
     * Keyed like the path paint cache, with the size ordinal appended; normal, for example, adds
     * ':2' after the two colors. Entries are never removed.
     */
    private static HashMap<String, SerializableTextPaint> cache = new HashMap<>();

    /**
     * Text sizes; serialized by ordinal.
     */
    public enum TextSize {
        /**
         * Order matters, because each constant's ordinal is what gets stored. Inserting or
         * reordering constants changes how saved sketches read back.
         */
        extra_small {
            @Override
            public float getSize(Context context) {
                return context.getResources().getDimension(R.dimen.sketchTextSize0);
            }

            @Override
            public String getDescription(Context context) {
                return context.getString(R.string.sketch_text_size0);
            }
        }, small {
            @Override
            public float getSize(Context context) {
                return context.getResources().getDimension(R.dimen.sketchTextSize1);
            }

            @Override
            public String getDescription(Context context) {
                return context.getString(R.string.sketch_text_size1);
            }
        }, normal {
            @Override
            public float getSize(Context context) {
                return context.getResources().getDimension(R.dimen.sketchTextSize2);
            }

            @Override
            public String getDescription(Context context) {
                return context.getString(R.string.sketch_text_size2);
            }
        }, large {
            @Override
            public float getSize(Context context) {
                return context.getResources().getDimension(R.dimen.sketchTextSize3);
            }

            @Override
            public String getDescription(Context context) {
                return context.getString(R.string.sketch_text_size3);
            }
        }, extra_large {
            @Override
            public float getSize(Context context) {
                return context.getResources().getDimension(R.dimen.sketchTextSize4);
            }

            @Override
            public String getDescription(Context context) {
                return context.getString(R.string.sketch_text_size4);
            }
        };

        public abstract float getSize(Context context);
        public abstract String getDescription(Context context);

        public static TextSize extract(JSONObject json, String key, TextSize def) {
            // A missing key reads as -1, so missing and out-of-range values both give def.
            final int ord = json.optInt(key, -1);
            return (ord < 0 || ord >= VALUES.length) ? def : VALUES[ord];
        }

        /**
         * values() returns a new array on each call, so this one copy is reused for lookups.
         */
        public static final TextSize[] VALUES = values();
    }

    final int foreground;
    final int background;
    final TextSize size;
    final TextPaint text_paint;
    final Paint back_paint;
    final Paint highlight_paint;

    private SerializableTextPaint(Context context, int foreground, int background, TextSize size) {
        super(context);
        this.foreground = foreground;
        this.background = background;
        this.size = size;

        final Typeface font = Typeface.DEFAULT;

        this.text_paint = new TextPaint();
        text_paint.setTypeface(font);
        text_paint.setColor(foreground);
        text_paint.setAntiAlias(true);
        text_paint.setStyle(Paint.Style.FILL);

        // A transparent background gets no background Paint, so getBackPaint returns null for it.
        if (background == Color.TRANSPARENT) {
            back_paint = null;
        } else {
            back_paint = new Paint();
            back_paint.setAntiAlias(true);
            back_paint.setStyle(Paint.Style.FILL);
            back_paint.setColor(background);
            // The background is drawn at alpha 200, whatever alpha the given color has.
            back_paint.setAlpha(200);
        }

        highlight_paint = new Paint();
        // The highlight color is read from Brand once, when this cached instance is built.
        highlight_paint.setColor(Brand.getPrimary());
        highlight_paint.setAntiAlias(true);
        highlight_paint.setStyle(Paint.Style.STROKE);
        highlight_paint.setStrokeJoin(Paint.Join.ROUND);
        highlight_paint.setStrokeCap(Paint.Cap.ROUND);
        highlight_paint.setStrokeWidth(getHighlightStrokeWidth());
    }

    public int getForeground() {
        return foreground;
    }

    public int getBackground() {
        return background;
    }
    public float getHighlightStrokeWidth() {
        // Resolved from resources on each call.
        return context.getResources().getDimension(R.dimen.sketchHighlightStroke);
    }

    /**
     * Cached instances are shared, so the size has to be set just before measuring or drawing. A
     * scale of 2 with a 12 px dimension gives 24 px text.
     */
    public TextPaint getTextPaint(float local_scale) {
        // shared TextPaint; its text size is reset on every call.
        text_paint.setTextSize(local_scale * size.getSize(context));
        return text_paint;
    }

    public Paint getBackPaint() {
        return back_paint;
    }

    public TextSize getSize() {
        return size;
    }

    @Override
    public JSONObject serialize() {
        JSONObject payload = new JSONObject();
        try {
            // The size goes out as its ordinal and the colors as '#' strings. A transparent
            // background is omitted and reads back as Color.TRANSPARENT.
            payload.put("text_size", size.ordinal());
            payload.put("text_paint", colorToString(foreground));
            if (background != Color.TRANSPARENT) {
                payload.put("back_paint", colorToString(background));
            }
        } catch (JSONException ex) {
            JalriroError.nonfatal(TAG, "error serializing paint", ex);
        }
        return payload;
    }
    public static SerializableTextPaint create(Context context, int foreground, int background, TextSize session_text_size) {
        final StringBuilder sb = new StringBuilder();
        appendColor(sb, foreground);
        sb.append(':');
        appendColor(sb, background);
        sb.append(':');
        // The ordinal keeps the same colors at different sizes as separate entries.
        sb.append(session_text_size.ordinal());

        final String key = sb.toString();

        SerializableTextPaint cached = cache.get(key);
        if (cached == null) {
            cached = new SerializableTextPaint(context, foreground, background, session_text_size);
            cache.put(key, cached);
        }

        return cached;
    }

    public static SerializableTextPaint create(Context context, JSONObject json) {
        int paint_color = extractColor(json, "text_paint", Color.BLACK);
        int fill_color = extractColor(json, "back_paint", Color.TRANSPARENT);
        // Unlike TextSize.extract, out-of-range ordinals are clamped rather than replaced by a
        // default: 7 becomes extra_large and -3 becomes extra_small. A missing key gives small.
        int ord = json.optInt("text_size", TextSize.small.ordinal());
        ord = Math.max(0, Math.min(TextSize.VALUES.length - 1, ord));
        return create(context, paint_color, fill_color, TextSize.VALUES[ord]);
    }
}
