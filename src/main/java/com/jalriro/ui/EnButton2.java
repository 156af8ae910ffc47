/*
 * Draws a flat-colored button with a strip of shade along one edge that gives it a raised look,
 * and shifts its content when pressed. Button2Color supplies the fill, shade and text colors, and
 * Button2Font sets the text size and typeface. The nested EnButtonDrawable paints the background
 * and, through EnButtonInterface, pushes padding adjustments back into its host view. The view
 * keeps two padding sets, the caller's base padding and the drawable's adjustment, and applies
 * their sum, so press and depressed states move the label without losing caller padding.
 * EnButtonDrawable is package-visible so other hosts can reuse it.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.drawable.PressableDrawable;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.EnDrawUtil;

public class EnButton2 extends Button implements EnButtonInterface {
    /**
     * Text presets: each constant sets a pixel text size from a dimension resource and a typeface
     * on the given button, and init applies base to every new button.
     */
    public enum Button2Font {
        small {
            @Override
            void setup(EnButton2 button) {
                // getDimension already returns pixels, hence COMPLEX_UNIT_PX; passing the value to
                // the plain setTextSize, which assumes sp, would scale it a second time.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources().getDimension(R.dimen.textSmall));
                button.setTypeface(Typeface.DEFAULT_BOLD);
            }
        },
        base {
            @Override
            void setup(EnButton2 button) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources().getDimension(R.dimen.textBase));
                button.setTypeface(Typeface.DEFAULT);
            }
        },
        base_bold {
            @Override
            void setup(EnButton2 button) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources().getDimension(R.dimen.textBase));
                button.setTypeface(Typeface.DEFAULT_BOLD);
            }
        };

        abstract void setup(EnButton2 button);
    }

    /**
     * Color presets. Each constant supplies a fill and a text color, and shade defaults to a value
     * derived from the fill; only gray, clear and white override it. Constant order matters: the
     * XML color attribute is an index into VALUES, so index 0 selects gray, and inserting or
     * reordering constants changes the color existing layouts get.
     */
    public enum Button2Color {
        gray {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.buttonGray);
            }

            @Override
            int getShadeColor(Context context) {
                return ContextCompat.getColor(context, R.color.enGray3);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        primary {
            @Override
            int getFillColor(Context context) {
                // Read from Brand on each call, so the paint gets whatever Brand returns when
                // setColor runs; a later change there needs another setColor.
                return Brand.getPrimary();
            }

            @Override
            public int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        green {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.buttonGreen);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        red {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.buttonRed);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        orange {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enOrange);
            }

            @Override
            public int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        light_orange {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enLightOrange);
            }

            @Override
            public int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        sketchBubbleBlue {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.sketchBubbleBlue);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        sketchBubbleRed {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.sketchBubbleRed);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        sketchBubbleGreen {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.sketchBubbleGreen);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        sketchBubbleYellow {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.sketchBubbleYellow);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        sketchBubblePink {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.sketchBubblePink);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        sketchBubbleOrange {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.sketchBubbleOrange);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        blue {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.buttonBlue);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        black {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.buttonBlack);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        clear {
            @Override
            int getFillColor(Context context) {
                // Transparent fill and shade, so only the label is visible.
                return ContextCompat.getColor(context, R.color.transparent);
            }

            @Override
            int getShadeColor(Context context) {
                return ContextCompat.getColor(context, R.color.transparent);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        gray0 {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enGray0);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        gray1 {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enGray1);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        gray2 {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enGray2);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        gray3 {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enGray3);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        gray4 {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enGray4);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }
        },
        gray5 {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enGray5);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },
        white {
            @Override
            int getFillColor(Context context) {
                return ContextCompat.getColor(context, R.color.enWhite);
            }

            @Override
            int getShadeColor(Context context) {
                // Shade equals the fill, so no edge strip shows.
                return ContextCompat.getColor(context, R.color.enWhite);
            }

            @Override
            int getTextColor(Context context) {
                return ContextCompat.getColor(context, R.color.enBlack);
            }
        },;

        private static final String TAG = "Button2Color";
        /**
         * Cached result of values(), which builds a new array on every call, so the attribute
         * constructors can index it without allocating.
         */
        public static final Button2Color[] VALUES = values();

        /**
         * Looks a constant up by its exact, case-sensitive name. Unknown names are logged and fall
         * back to gray, so "Gray" or "purple" both return gray. A null string makes valueOf throw
         * NullPointerException, which this catch does not handle.
         */
        public static Button2Color fromString(String colorString) {
            try {
                return valueOf(colorString);
            } catch (IllegalArgumentException iae) {
                Log.d(TAG, colorString + " not found in list of colors");
                return gray;
            }
        }

        abstract int getFillColor(Context context);

        /**
         * Default shade: the fill color passed through EnDrawUtil.darken with 0.1f. Because it
         * calls getFillColor each time, primary's shade follows the Brand value current at that
         * call.
         */
        int getShadeColor(Context context) {
            return EnDrawUtil.darken(getFillColor(context), 0.1f);
        }

        abstract int getTextColor(Context context);
        
    }
    /**
     * Bit flags for setCorners that name the corners drawCornerRect squares off: TL=1, TR=2, BL=4,
     * BR=8. The combined masks OR these together, e.g. FLAT_LEFT = 1|4 = 5 and FLAT = 15 for all
     * four, while ROUNDED = 0 leaves every corner round.
     */
    public static int FLAT_TL = 1,
            FLAT_TR = FLAT_TL << 1,
            FLAT_BL = FLAT_TL << 2,
            FLAT_BR = FLAT_TL << 3,
            FLAT_TOP = FLAT_TL | FLAT_TR,
            FLAT_BOTTOM = FLAT_BL | FLAT_BR,
            FLAT_LEFT = FLAT_TL | FLAT_BL,
            FLAT_RIGHT = FLAT_TR | FLAT_BR,
            FLAT = FLAT_TOP | FLAT_BOTTOM,
            ROUNDED = 0;

    /**
     * Base padding as given by callers through setPadding, kept apart so it survives the
     * drawable's adjustments.
     */
    int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
    /**
     * Padding added by the drawable's computePadding: horizontal skip on both sides and the
     * shade-border offset on the top or the bottom.
     */
    int paddingLeftAdjust = 0, paddingTopAdjust = 0, paddingRightAdjust = 0, paddingBottomAdjust = 0;

    /**
     * Background drawable created by init; it reads isDepressed and calls setPaddingAdjust back on
     * this view.
     */
    final EnButtonDrawable drawable;
    /**
     * Held-down state set by setDepressed or the XML attribute; unlike the drawable's pressed
     * state it lasts until changed.
     */
    boolean depressed;

    public EnButton2(Context context) {
        super(context);
        drawable = init();
    }

    public EnButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // depressed must be read before init, because the drawable constructor runs
        // computePadding, which queries isDepressed, so the initial padding already reflects the
        // attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnButton2);
        // Styleable index 1 is the depressed flag (default false) and index 0 the color index
        // (default 0, gray); the array is recycled once both are read.
        depressed = a.getBoolean(1, false);
        int colorIndex = a.getInt(0, 0);
        a.recycle();
        drawable = init();
        // Color is applied after init because setColor needs the drawable field; the one-argument
        // constructor skips this, leaving the fill and shade paints at Paint's default color until
        // setColor is called.
        setColor(Button2Color.VALUES[colorIndex]);
    }

    /**
     * Builds the drawable, installs it as the background and sets the shared text defaults: a
     * centered single line, ellipsized at the end when too long, in the base font. Returns the
     * drawable so the constructors can assign the final field.
     */
    private EnButtonDrawable init() {
        EnButtonDrawable drawable = new EnButtonDrawable(this);
        setBackground(drawable);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        Button2Font.base.setup(this);
        return drawable;
    }

    /**
     * The label color and the drawable's fill and shade come from the same constant, so they stay
     * matched.
     */
    public void setColor(Button2Color color) {
        setTextColor(color.getTextColor(getContext()));
        drawable.setColor(color);
    }

    public void setFont(Button2Font font) {
        font.setup(this);
    }

    /**
     * Stores the flag, then recomputes padding so the label shifts with the fill, and invalidates
     * so the background redraws in its held-down form.
     */
    void setDepressed(boolean depressed) {
        this.depressed = depressed;
        drawable.computePadding();
        invalidate();
    }

    /**
     * corners is a mask of FLAT_* bits.
     */
    void setCorners(int corners) {
        drawable.setCorners(corners);
    }

    public boolean isDepressed() {
        return this.depressed;
    }


    /**
     * Caller values become the base padding, and the visible padding is base plus adjustment; for
     * example a base top of 8 plus an adjustment of 4 gives 12.
     */
    @Override public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        updatePadding();
    }

    /**
     * Called by the drawable from computePadding; values are in pixels.
     */
    public void setPaddingAdjust(int left, int top, int right, int bottom) {
        paddingLeftAdjust = left;
        paddingTopAdjust = top;
        paddingRightAdjust = right;
        paddingBottomAdjust = bottom;
        updatePadding();
    }

    /**
     * Only path by which padding reaches the superclass; both setters end here, so neither padding
     * set overwrites the other.
     */
    private void updatePadding() {
        super.setPadding(paddingLeft + paddingLeftAdjust, paddingTop + paddingTopAdjust, paddingRight + paddingRightAdjust, paddingBottom + paddingBottomAdjust);
    }

    /**
     * Background for any EnButtonInterface host. It paints a shade layer under a fill layer offset
     * by shade_border and keeps the host's padding in step with the current press state.
     */
    static class EnButtonDrawable extends PressableDrawable {
        final EnButtonInterface button;
        final Paint shade, fill;
        /**
         * bounds mirrors the drawable bounds as floats; fill_bounds is rewritten on each draw
         * instead of being allocated.
         */
        final RectF bounds = new RectF(), fill_bounds = new RectF();
        /**
         * Pixel dimensions from resources: the horizontal padding, the corner radius and the
         * thickness of the visible shade strip.
         */
        final float skip_small, rounding, shade_border;
        /**
         * FLAT_* mask; ROUNDED (0) keeps all corners round.
         */
        int corners = ROUNDED;

        EnButtonDrawable(EnButtonInterface button) {
            this.button = button;
            Resources resources = button.getResources();
            skip_small = resources.getDimension(R.dimen.skipSmall);
            rounding = resources.getDimension(R.dimen.buttonRoundingSmall);
            shade_border = resources.getDimension(R.dimen.buttonShadeBorder);
            shade = new Paint();
            shade.setStyle(Paint.Style.FILL);
            shade.setAntiAlias(true);
            // Copies style and anti-alias from shade so both layers render alike; the colors are
            // set separately by setColor.
            fill = new Paint(shade);
            // Runs while the host is still being constructed, so the host's isDepressed and
            // setPaddingAdjust must already work at this point.
            computePadding();
        }

        /**
         * Both colors are resolved with the host's context, and invalidateSelf asks for a redraw
         * with them.
         */
        public void setColor(Button2Color color) {
            fill.setColor(color.getFillColor(button.getContext()));
            shade.setColor(color.getShadeColor(button.getContext()));
            invalidateSelf();
        }

        public void setCorners(int flat) {
            corners = flat;
            invalidateSelf();
        }

        /**
         * Padding is recomputed only when the superclass reports a change, so unrelated state
         * updates leave the host's padding alone.
         */
        @Override                protected boolean onStateChange(int[] state) {
            boolean ret = super.onStateChange(state);
            if (ret) {
                computePadding();
            }
            return ret;
        }

        /**
         * Places the shade strip's thickness on the side where the shade shows: top when held or
         * pressed, bottom otherwise, so the label stays centered on the fill. With a 4px
         * shade_border an idle button gets top 0 and bottom 4, and pressing swaps them, moving the
         * label down 4px. Horizontal adjustment is skip_small on each side, and all values are
         * rounded to whole pixels.
         */
        void computePadding() {
            float top = 0, bottom = 0;
            if (button.isDepressed() || isPressed()) {
                top += shade_border;
            } else {
                bottom += shade_border;
            }
            button.setPaddingAdjust(Math.round(skip_small), Math.round(top), Math.round(skip_small), Math.round(bottom));

        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Stored as a RectF because the drawing calls take float rectangles.
            this.bounds.set(bounds);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Held down: only the shade, over the full bounds, with no fill face.
            if (button.isDepressed()) {
                drawCornerRect(canvas, bounds, corners, rounding, shade);
            } else if (isPressed()) {
                drawCornerRect(canvas, bounds, corners, rounding, shade);
                fill_bounds.set(bounds.left, bounds.top + shade_border, bounds.right, bounds.bottom);
                drawCornerRect(canvas, fill_bounds, corners, rounding, fill);
            } else {
                // Idle: the fill stops shade_border above the bottom, so shade shows beneath it.
                // With a height of 48px and a 4px border the fill covers 0 to 44 and the shade
                // shows from 44 to 48.
                drawCornerRect(canvas, bounds, corners, rounding, shade);
                fill_bounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom - shade_border);
                drawCornerRect(canvas, fill_bounds, corners, rounding, fill);
            }
        }

        /**
         * Draws a rounded rectangle, then paints a rounding-sized square over each corner whose
         * FLAT bit is set, covering that arc so the corner comes out square. For corners =
         * FLAT_LEFT (5) only the TL and BL tests pass, so only the left corners are squared.
         */
        static void drawCornerRect(Canvas canvas, RectF bounds, int corners, float rounding, Paint paint) {
            canvas.drawRoundRect(bounds, rounding, rounding, paint);
            if ((corners & FLAT_TL) != 0) {
                canvas.drawRect(bounds.left, bounds.top, bounds.left + rounding, bounds.top + rounding, paint);
            }
            if ((corners & FLAT_TR) != 0) {
                canvas.drawRect(bounds.right - rounding, bounds.top, bounds.right, bounds.top + rounding, paint);
            }
            if ((corners & FLAT_BL) != 0) {
                canvas.drawRect(bounds.left, bounds.bottom - rounding, bounds.left + rounding, bounds.bottom, paint);
            }
            if ((corners & FLAT_BR) != 0) {
                canvas.drawRect(bounds.right - rounding, bounds.bottom - rounding, bounds.right, bounds.bottom, paint);
            }
        }

        /**
         * Translucent because rounded corners and the clear color leave parts of the bounds
         * unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int i) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
    }

}
