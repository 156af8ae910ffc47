/*
 * Lets the user draw a signature with a finger and hands the result back as a cropped bitmap. A
 * touch gesture builds a smoothed path that is shown live in onDraw. On finger-up, the path is
 * burned into an alpha-only off-screen bitmap, and its bounds are merged into a running drawing
 * rectangle. getBitmap later crops that bitmap to the rectangle plus a margin. A listener hears
 * when the view first becomes dirty after a clear and when clear resets it. Off-screen drawing
 * state exists only after the first onSizeChanged.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.model.picture.bitmap.RefBitmap;

public class EnSignatureView extends View {
    /**
     * Pixels of travel along either axis needed before a move extends the stroke; also the size
     * under which a finished stroke becomes a round dot.
     */
    static final float TOUCH_MOVE_TOLERANCE = 4;

    /**
     * Holds all finished strokes as alpha only. It is recreated on every size change, which calls
     * clear, so a resize discards what was drawn.
     */
    Bitmap offscreen_bitmap;
    Canvas offscreen_canvas;

    final Path touch_path = new Path();
    final RectF touch_rect = new RectF();
    /**
     * Union of the bounds of every finished stroke since the last clear; empty means nothing has
     * been committed, and getBitmap crops to it.
     */
    final RectF draw_rect = new RectF();

    /**
     * Last accepted touch point, used as the control point of the next curve segment and as the
     * end point on finger-up.
     */
    float last_x = 0;
    float last_y = 0;

    final Paint stroke_paint;
    final Paint fill_paint;

    public interface OnDirtiedListener {
        void onDirtied(boolean dirtied);
    }

    private OnDirtiedListener onDirtiedListener = null;
    /**
     * Tracks whether the dirty listener was last told true, so that it fires once per change and
     * not on every touch event.
     */
    private boolean dirtied = false;

    public EnSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        stroke_paint = new Paint(Paint.DITHER_FLAG);
        stroke_paint.setColor(ContextCompat.getColor(context, R.color.enBlack));
        stroke_paint.setAntiAlias(true);
        stroke_paint.setStyle(Paint.Style.STROKE);
        stroke_paint.setStrokeJoin(Paint.Join.ROUND);
        stroke_paint.setStrokeCap(Paint.Cap.ROUND);
        stroke_paint.setStrokeWidth(res.getDimension(R.dimen.signatureStrokeWidth));
        fill_paint = new Paint(stroke_paint);
        fill_paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Crops to the drawn area widened by skipLarge on each side, clamped to the bitmap edges. For
     * example, with skip 10 and strokes spanning x 5..105, x starts at 0 and the width is
     * min(bitmapWidth, 120). With nothing drawn, the crop is a 2*skip square at the origin.
     */
    public RefBitmap getBitmap() {
        Resources res = getResources();
        float skip = res.getDimension(R.dimen.skipLarge);
        int x = (int) Math.floor(draw_rect.left - skip);
        int y = (int) Math.floor(draw_rect.top - skip);
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        int x_size = Math.min(offscreen_bitmap.getWidth() - x, (int) Math.ceil(draw_rect.width() + skip * 2));
        int y_size = Math.min(offscreen_bitmap.getHeight() - y, (int) Math.ceil(draw_rect.height() + skip * 2));
        Bitmap cropped = Bitmap.createBitmap(offscreen_bitmap, x, y, x_size, y_size);
        if (null == cropped) return null;
        // The off-screen bitmap is ALPHA_8, so the crop is converted to ARGB_8888 for callers;
        // either step can yield null, and getBitmap then returns null.
        Bitmap output_bitmap = cropped.copy(Bitmap.Config.ARGB_8888, false);
        if (null == output_bitmap) return null;
        return new RefBitmap(output_bitmap);
    }

    public void setOnDirtiedListener(OnDirtiedListener onDirtiedListener) {
        this.onDirtiedListener = onDirtiedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);

        // An alpha-only bitmap is enough because onDraw tints it with the stroke paint's colour.
        offscreen_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        offscreen_canvas = new Canvas(offscreen_bitmap);

        clear();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // Committed strokes are drawn first and the stroke in progress on top, both in the stroke
        // colour.
        canvas.drawBitmap(offscreen_bitmap, 0, 0, stroke_paint);
        canvas.drawPath(touch_path, stroke_paint);
    }

    private void triggerDirtiedListener() {
        if (onDirtiedListener != null) {
            onDirtiedListener.onDirtied(dirtied);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch at all, even a tap that leaves only a dot, marks the view dirty.
        if (!dirtied) {
            dirtied = true;
            triggerDirtiedListener();
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_path.reset();
                touch_path.moveTo(x, y);
                last_x = x;
                last_y = y;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Small jitter is ignored: a move from (10,10) to (13,12) has a largest delta of
                // 3, which is below 4, so the path and last point stay unchanged.
                if (Math.max(Math.abs(x - last_x), Math.abs(y - last_y)) >= TOUCH_MOVE_TOLERANCE) {
                    // Curves through the previous point to the midpoint of the previous and
                    // current points, which smooths the line between samples.
                    touch_path.quadTo(last_x, last_y, (last_x + x) / 2, (last_y + y) / 2);
                    last_x = x;
                    last_y = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Closes the stroke at the last accepted point, because the final midpoint curve
                // stops short of it.
                touch_path.lineTo(last_x, last_y);
                touch_path.computeBounds(touch_rect, true);
                // A stroke whose bounds are under the tolerance in both dimensions is replaced by
                // a filled circle of stroke-width diameter, so a tap leaves a visible dot.
                if (Math.max(touch_rect.width(), touch_rect.height()) < TOUCH_MOVE_TOLERANCE) {
                    touch_path.reset();
                    touch_path.addCircle(last_x, last_y, stroke_paint.getStrokeWidth() / 2, Path.Direction.CW);
                    offscreen_canvas.drawPath(touch_path, fill_paint);
                }
                else {
                    offscreen_canvas.drawPath(touch_path, stroke_paint);
                }
                // Bounds are recomputed because the path may now be the circle instead of the
                // traced stroke.
                touch_path.computeBounds(touch_rect, true);
                if (draw_rect.isEmpty()) {
                    draw_rect.set(touch_rect);
                }
                else {
                    draw_rect.left = Math.min(touch_rect.left, draw_rect.left);
                    draw_rect.top = Math.min(touch_rect.top, draw_rect.top);
                    draw_rect.right = Math.max(touch_rect.right, draw_rect.right);
                    draw_rect.bottom = Math.max(touch_rect.bottom, draw_rect.bottom);
                }
                // The path is cleared after it is committed so that onDraw does not draw it twice.
                touch_path.reset();
                invalidate();
                break;
        }

        return true;
    }

    /**
     * Needs offscreen_canvas, so it must not run before the first onSizeChanged.
     */
    public void clear() {
        if (dirtied) {
            dirtied = false;
            triggerDirtiedListener();
        }

        // CLEAR mode wipes every pixel to transparent, not just the drawn area.
        offscreen_canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        draw_rect.setEmpty();
        invalidate();
    }
}
