package com.jalriro.ui.sketch;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalriro.R;
import com.jalriro.imagezoom.utils.UnboundedDrawable;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchHistory;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.state.MoveHandler;
import com.jalriro.model.sketch.state.SketchState;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.page.SketchEditorPage;
import com.jalriro.page.internal.BasePage;
import com.jalriro.util.EnDrawUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Drawable, that is added to imageview
 *
 * Responsibilities:
 * Container interaction(matrix, bounds, touches)
 * Grid drawing
 * History, editor button interaction, touch event processing
 */
public class EnSketchViewDrawable extends UnboundedDrawable {

    final SketchDeviceConfig config;
    final BasePage parent;
    final SketchViewDrawableContainer container;
    /**
     * Receives the inverse of the container matrix on each draw. screen_bounds then holds the
     * visible area in sketch coordinates, and both the grid and snapping read it.
     */
    QueryableMatrix screen_matrix = new QueryableMatrix(new Matrix()); // to compute bounding box in screen space
    final RectF screen_bounds = new RectF();
    final SketchTouchSlop slop;
    boolean swallow_overlay_touches = false;
    OverlayText overlay_text = null;
    boolean draw_background = true; // if false, don't draw background (transparent bg)
    boolean grid_visible = true;

    RefBitmap background = null;
    Matrix background_matrix = new Matrix();

    final Grid grid;

    SketchHistory history;

    boolean dirty = false; // set once history is ever changed

    final HighlightListener highlight_listener;
    final GestureDetector detector;


    public EnSketchViewDrawable(SketchDeviceConfig config, BasePage parent, EnSketchViewDrawable.SketchViewDrawableContainer container) {

        this.config = config;
        this.parent = parent;
        this.container = container;

        this.slop = new SketchTouchSlop(config.getContext(), this);
        history = new SketchHistory(this);
        grid = new Grid(this, slop);

        // for highlight on long press
        highlight_listener = new HighlightListener(this);
        detector = new GestureDetector(config.getContext(), highlight_listener);
    }

    public SketchDeviceConfig getConfig() {
        return config;
    }

    public void trigger(Object... args) {
        parent.trigger(args);
    }

    public EnSketchEditToolbar getToolbar() {
        // The parent's fragment must be a SketchEditorFragment, or this cast throws.
        return ((SketchEditorPage.SketchEditorFragment) parent.getFragment()).getToolbar();
    }


    @Override
    public RectF getCenteringBounds() {
        // RectF.union on an empty rect just takes the given rect, so a sketch without a background
        // is not forced to include the origin.
        RectF cb = new RectF();
        if (background != null) {
            // The background is centred on the origin at full size times density. Example: full
            // width 800 at density 2 spans x from -800 to 800.
            cb.union(
                    -background.getFullWidth() / 2 * config.density,
                    -background.getFullHeight() / 2 * config.density,
                    background.getFullWidth() / 2 * config.density,
                    background.getFullHeight() / 2 * config.density
            );
        }
        EnDrawUtil.unionRect(cb, history.getBounds());

        return cb;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        QueryableMatrix cdm = container.getMatrix();

        // clear the background
        if (draw_background) {
            // SRC replaces the pixels, alpha included, so the previous frame is wiped rather than
            // blended.
            canvas.drawColor(config.getResources().getColor(R.color.enWhite), PorterDuff.Mode.SRC);
        }

        // draw background image, if present
        if (background != null) {
            // Rebuilt from the container matrix every frame, so the pre-scale and pre-translate
            // below don't accumulate across draws.
            container.getMatrix().mutableSet(background_matrix);
            // Maps decoded bitmap pixels to full-size units. Example: full width 4000, decoded
            // width 1000, density 2 gives a scale of 8.
            float scale = background.getFullWidth() / background.getBitmap().getWidth() * config.density;
            background_matrix.preScale(scale, scale);
            // Pre-ops are applied to points first, so the bitmap is centred on the origin before
            // scaling, matching getCenteringBounds. Integer halving drops half a pixel on odd
            // sizes.
            background_matrix.preTranslate(-background.getBitmap().getWidth() / 2, -background.getBitmap().getHeight() / 2);

            canvas.drawBitmap(background.getBitmap(), background_matrix, null);
        }

        // for grid centering computation & history bounding comp
        container.getMatrix().mutableInvert(screen_matrix);
        screen_bounds.set(getBounds());
        screen_matrix.mutableMapRect(screen_bounds);

        if (grid_visible) {
            grid.draw(canvas);
        }
        // Drawn after the grid so strokes sit on top. The overlay text goes last, in unmapped view
        // coordinates.
        history.draw(canvas, cdm, screen_bounds);

        if (overlay_text != null) {
            overlay_text.draw(canvas, getBounds());
        }
    }


    public boolean handleTouchEvent(MotionEvent event) {

        // getAction matches only the first finger's down. A down while text is shown dismisses it,
        // and the rest of that gesture is swallowed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (overlay_text != null) {
                swallow_overlay_touches = true;
                overlay_text = null;
                invalidateSelf();
            } else {
                swallow_overlay_touches = false;
            }
        }
        if (swallow_overlay_touches) {
            return true;
        }

        // make copy of event
        MotionEvent converted = MotionEvent.obtain(event);

        // convert event to local space
        QueryableMatrix cdm = container.getMatrix();
        float x = converted.getX();
        float y = converted.getY();
        // Undoes scale and translation only, so rotation or skew in the matrix is not accounted
        // for. Example: translate 100, scale 2, screen x 300 gives local x 100.
        converted.setLocation(
                (x - cdm.getValue(Matrix.MTRANS_X)) / cdm.getValue(Matrix.MSCALE_X),
                (y - cdm.getValue(Matrix.MTRANS_Y)) / cdm.getValue(Matrix.MSCALE_Y)
        );

        boolean dirty = history.getState().touch(slop, event, converted);
        if (dirty) {
            // cancel for highlight handler
            MotionEvent cancel = MotionEvent.obtain(converted);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            detector.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            detector.onTouchEvent(converted);
            // did_handle stays set until the next down, so every later event of a long-press
            // gesture reports dirty.
            dirty = highlight_listener.didHandle();
        }

        // Only the copy is recycled; the caller still owns the original event.
        converted.recycle(); // important
        if (dirty) {
            dirty();
        }

        return dirty;
    }


    /**
     * The "dirty" trigger fires at most once per drawable. setHistory does not reset it.
     */
    private void dirty() {
        // redraw, and notify the page the first time the sketch changes
        invalidateSelf();
        if (!dirty) {
            dirty = true;
            parent.trigger("dirty");
        }
    }


    public boolean isGridVisible() {
        return grid_visible;
    }

    public void setGridVisible(boolean visible) {
        grid_visible = visible;
        invalidateSelf();
    }

    public void setDrawBackground(boolean draw) {
        draw_background = draw;
        invalidateSelf();
    }

    public Grid getGrid() {
        return grid;
    }

    public SketchHistory getHistory() {
        return history;
    }

    public void setHistory(SketchHistory history) {
        this.history = history;
        this.history.setDrawable(this);
        invalidateSelf();
    }

    /**
     * Replaces the history state with a new state
     * built from the given overlay spec.
     *
     * @param nodes overlay spec
     */
    public void setOverlay(JSONObject nodes) {
        // Just create a new node set
        history.set(new SketchState<>(
                history,
                config,
                nodes,
                new MoveHandler(history)
        ));
        // Loading an overlay redraws but does not call dirty(), so the page gets no "dirty"
        // trigger for it.
        invalidateSelf();
    }

    /**
     * Sets a text drawn over the sketch; it is dismissed
     * on the next touch down, which is swallowed.
     *
     * @param text text to show, or null to clear it
     */
    public void setOverlayText(String text) {
        if (text == null) {
            overlay_text = null;
        } else {
            overlay_text = new OverlayText(config, text);
        }
        invalidateSelf();
    }

    public void setBackground(RefBitmap bitmap) {
        // The drawable owns one reference on the bitmap it holds and releases it when replaced.
        // Callers must increment before passing a bitmap in.
        if (background != null) {
            background.decrement();
            background = null;
        }
        background = bitmap;
        invalidateSelf();
    }

    /**
     * Passes the given nodes on to the history.
     *
     * @param nodes
     */
    public void setNodes(JSONArray nodes) {
        history.setNodes(nodes);
    }

    public void setChambers(JSONArray chambers) {
        history.setChambers(chambers);
    }

    public JSONArray serializeNodes() {
        return history.serializeNodes();
    }

    public float getScale() {
        return container.getMatrix().getScale();
    }

    public void undo() {
        history.undo();
    }

    public void redo() {
        history.redo();
    }

    public JSONObject serialize() {
        return history.serialize(config);
    }

    /**
     * Show the given dialog from the parent page's fragment
     *
     * @param dialog_fragment
     */
    public void showDialog(DialogFragment dialog_fragment) {
        FragmentTransaction ft = parent.getFragment().getChildFragmentManager().beginTransaction();
        ft.add(dialog_fragment, null);
        // Allowing state loss lets the dialog show even after state was saved, at the cost of
        // losing it on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the background fill can be turned off.
        return PixelFormat.TRANSLUCENT;
    }


    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size, which suits a sketch without fixed extent.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    /**
     * Provides the drawing matrix and zoom limits of the view holding the drawable.
     * <p/>
     * IMPORTANT: Please dont write to these matrices.
     */
    public interface SketchViewDrawableContainer {

        QueryableMatrix getMatrix();

        /**
         * @return min zoom from container
         */
        float getMinZoom();

        float getMaxZoom();

    }

    /**
     * A simple string drawn on the canvas in the center
     */
    static class OverlayText {
        final String text;
        final TextPaint paint;
        final Paint back_paint;
        StaticLayout layout;
        int layout_width = 0;
        final int skip_large;

        OverlayText(SketchDeviceConfig config, String text) {
            Resources res = config.getResources();
            this.text = text;
            skip_large = res.getDimensionPixelSize(R.dimen.skipLarge);
            paint = new TextPaint();
            paint.setColor(res.getColor(R.color.enWhite));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(res.getDimension(R.dimen.textHuge));
            back_paint = new Paint();
            back_paint.setColor(res.getColor(R.color.enTransparentBlack));
            back_paint.setAntiAlias(true);
            back_paint.setStyle(Paint.Style.FILL);
        }

        public void draw(Canvas canvas, Rect bounds) {
            // The layout is rebuilt only when the width changes. It wraps at the bounds width less
            // skip_large on each side.
            if (layout == null || layout_width != bounds.width()) {
                layout = new StaticLayout(text, paint, bounds.width() - (skip_large * 2), Layout.Alignment.ALIGN_CENTER, 1.25f, 0.0f, true);
                layout_width = bounds.width();
            }
            // Integer division before widening, so an odd leftover width rounds down.
            float x = (bounds.width() - layout.getWidth()) / 2;
            float y = (bounds.height() - layout.getHeight()) / 2;

            // draw back around the text
            canvas.drawRect(bounds.left, bounds.top + y - skip_large, bounds.right, bounds.top + y + layout.getHeight() + skip_large, back_paint);

            canvas.save();
            canvas.translate(bounds.left + x, bounds.top + y);
            layout.draw(canvas);
            canvas.restore();

        }
    }


    /**
     * Grid lines
     * <p/>
     * Grid spacing doubles or halves with the zoom level, so that lines stay at a similar distance on screen.
     * <p/>
     * Grid decoration is determined by the number of times the line coordinate
     * is divisible by two (rounded to int as floats cant be trusted)
     */
    public static class Grid implements SnapStack.Provider {

        final EnSketchViewDrawable drawable;
        final SketchTouchSlop touch_slop;
        final float base_grid_distance;
        final float max_thickness;
        int prev_level = -1;
        final PointF start = new PointF();
        final Path path = new Path();
        /**
         * Entries are built once per level using the scale at that moment. Their dash pattern is
         * not recomputed on later zooms, only colour and width are.
         */
        SparseArray<GridLine> line_cache = new SparseArray<>();
        GridLine null_cache;


        Grid(EnSketchViewDrawable d, SketchTouchSlop touch_slop) {
            this.drawable = d;
            this.touch_slop = touch_slop;
            base_grid_distance = d.config.px(24.0f);
            max_thickness = d.config.px(5.0f);
        }

        public void draw(Canvas canvas) {

            QueryableMatrix cdm = drawable.container.getMatrix();

            // Example with base distance b: scale 4 gives level -1, spacing b/2 and 2b on screen.
            // Scale 0.25 gives level 2, spacing 4b and b on screen.
            int grid_level = getGridBaseLevel(cdm.getScale());
            float dist = base_grid_distance * (float) Math.pow(2, grid_level); // spacing between grid lines on the canvas

            // coordinates of first grid line
            getStartPoint(start, drawable.screen_bounds, grid_level, base_grid_distance);

            // how many lines to draw?
            PointF end = new PointF(start.x, start.y);
            // Both axes step together until both pass the bounds, so the shorter axis overshoots
            // and gets extra off-screen lines.
            while (end.x < drawable.screen_bounds.right || end.y < drawable.screen_bounds.bottom) {
                end.offset(dist, dist);
            }

            // draw the lines
            int x_lines = (int) Math.ceil((end.x - start.x) / dist);        // how many x lines to draw
            for (int i = 0; i < x_lines; i++) {
                float x = start.x + (i * dist); // final x for line
                // Null marks the origin line, drawn solid at max thickness. All other levels are
                // 1px dashed.
                Integer x_level = getLevelForLine(x);

                Paint line_paint = getCachedGridLine(x_level).paint;
                float line_thickness = getThicknessForLevel(x_level, max_thickness);
                boolean limit = isAtScaleLimit(drawable.getScale(), drawable.container.getMinZoom(), drawable.container.getMaxZoom());
                line_paint.setColor(drawable.config.getResources().getColor(limit ? R.color.enRed : R.color.enBlue));
                line_paint.setStrokeWidth(line_thickness);

                this.path.rewind();
                this.path.moveTo(x, start.y);
                this.path.lineTo(x, end.y);
                // The path is built in sketch space and then mapped, so stroke widths stay in
                // screen pixels at any zoom.
                cdm.mutableTransformPath(this.path);
                canvas.drawPath(this.path, line_paint);
            }

            // draw the lines
            int y_lines = (int) Math.ceil((end.y - start.y) / dist);        // how many y lines to draw
            for (int i = 0; i < y_lines; i++) {
                float y = start.y + (i * dist); // final y for line
                Integer y_level = getLevelForLine(y);

                Paint line_paint = getCachedGridLine(y_level).paint;
                float line_thickness = getThicknessForLevel(y_level, max_thickness);
                boolean limit = isAtScaleLimit(drawable.getScale(), drawable.container.getMinZoom(), drawable.container.getMaxZoom());
                line_paint.setColor(drawable.config.getResources().getColor(limit ? R.color.enRed : R.color.enBlue));
                line_paint.setStrokeWidth(line_thickness);

                this.path.rewind();
                this.path.moveTo(start.x, y);
                this.path.lineTo(end.x, y);
                cdm.mutableTransformPath(this.path);
                canvas.drawPath(this.path, line_paint);
            }
        }


        @Override
        public List<SnapStack.SnapPoint> snapPoints(PointHandle query_point, SketchTouchSlop touch_slop, PointF position, float rotation) {

            if (!drawable.isGridVisible()) {
                // Null, not an empty list, when the grid is hidden.
                return null;
            }

            QueryableMatrix cdm = drawable.container.getMatrix();

            int grid_level = getGridBaseLevel(cdm.getScale());
            float dist = base_grid_distance * (float) Math.pow(2, grid_level); // spacing between grid lines on the canvas

            // About 0.71 of the spacing, roughly half the cell diagonal. Example: dist 24 gives
            // about 17.1.
            float snap_radius = dist / 1.4f;

            // coordinates of first grid line
            getStartPoint(start, drawable.screen_bounds, grid_level, base_grid_distance);

            // range of grid indices within the snap radius
            int x_lo = (int) Math.floor((position.x - start.x - snap_radius) / dist);
            int x_hi = (int) Math.ceil((position.x - start.x + snap_radius) / dist);
            int y_lo = (int) Math.floor((position.y - start.y - snap_radius) / dist);
            int y_hi = (int) Math.ceil((position.y - start.y + snap_radius) / dist);

            List<SnapStack.SnapPoint> all_snaps = new ArrayList<>();
            for (int x = x_lo; x <= x_hi; x++) {
                for (int y = y_lo; y <= y_hi; y++) {
                    // start comes from the screen_bounds of the last draw, so snaps line up with
                    // the grid as last drawn.
                    float w_x = start.x + (x * dist); // x coord in world space
                    float w_y = start.y + (y * dist); // y coord in world space
                    all_snaps.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.GRID_POINT, new PointF(w_x, w_y)));
                }
            }
            return all_snaps;
        }


        /**
         * @param scale
         * @return level computed from < 0 (zoomed in) or > 0 (zoomed out)
         */
        int getGridBaseLevel(float scale) {

            int level = 0;
            float d = base_grid_distance;
            if (scale > 1.f) {
                level = 1;

                // Zoomed in, the count starts at 1, so spacing is twice what the halving alone
                // would give. Example: scale 2 gives level 0.
                while (d > base_grid_distance / scale) {
                    d /= 2.f;
                    level -= 1;
                }
            } else if (scale < 1.f) {
                while (d < base_grid_distance / scale) {
                    d *= 2.f;
                    level += 1;
                }
            }

            prev_level = level;
            return level;
        }


        /**
         * Gets the grid line for the given level
         *
         * @param grid_level level of the line, or null for the origin line
         */
        GridLine getCachedGridLine(Integer grid_level) {
            if (grid_level == null) {
                // shared null cache
                if (null_cache == null) {
                    null_cache = createGridLine(drawable.config, null, drawable.getScale(), max_thickness);
                }
                return null_cache;
            }

            GridLine line = line_cache.get(grid_level);

            if (line == null) {
                line = createGridLine(drawable.config, grid_level, drawable.getScale(), max_thickness);
                line_cache.put(grid_level, line);
            }

            return line;
        }


        /**
         * If this new line is divisible by two multiple times, thats the level of the line
         * <p/>
         * Returns null if this x is at the origin.
         */
        static Integer getLevelForLine(float x) {

            // get abs value
            int lx = Math.round(Math.abs(x));

            if (Math.abs(x) < 0.001) {
                // empty line
                return null;
            }

            int level = 0;
            if (Math.abs(x) < 0.999) {
                // consider the numbers flipped
                lx = Math.round(1.f / Math.abs(x));

                // here, going down
                while (lx % 2 == 0) {
                    lx /= 2;
                    level--;
                }

            } else {

                // Counts factors of two. Example: 48 gives level 4, while 3 gives level 0.
                while (lx % 2 == 0) {
                    lx /= 2;
                    level++;
                }
            }

            return level;
        }


        static boolean isAtScaleLimit(float scale, float min_zoom, float max_zoom) {
            // Absolute tolerance 1e-4, not relative to the zoom.
            return Math.abs(scale - min_zoom) <= 1.0E-4f || Math.abs(scale - max_zoom) <= 1.0E-4f;
        }

        /**
         * Gets the start point (as grid can be huge in hdpi on zoomed out) off screen :p
         *
         * @param start receives the start point
         * @param bounds visible bounds
         * @param level grid level
         * @param base_size base grid distance
         */
        static void getStartPoint(PointF start, RectF bounds, int level, float base_size) {
            float dist = base_size * (float) Math.pow(2, level);
            // Java's % keeps the dividend's sign. Both cases give a multiple of dist at or left of
            // the edge: left 35, dist 10 gives 20, and left -35 gives -40. The grid therefore
            // stays anchored to the origin.
            start.set(
                    bounds.left - (bounds.left % dist) - dist,
                    bounds.top - (bounds.top % dist) - dist
            );
        }


        /**
         * Denotes a line that will be drawn on the grid
         */
        public static class GridLine {
            private final float dash_length;
            private final float dash_spacing;
            final Paint paint;


            public GridLine(Paint paint, float dash_length, float dash_spacing) {
                this.paint = paint;
                this.dash_length = dash_length;
                this.dash_spacing = dash_spacing;
            }
        }

        static GridLine createGridLine(SketchDeviceConfig config, Integer grid_level, float scale, float max_thickness) {

            float thickness = getThicknessForLevel(grid_level, max_thickness);
            Paint paint = new Paint(Paint.DITHER_FLAG);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAlpha(150);

            float dash_length = 0;
            float dash_spacing = 0;

            // The origin line is solid; every other line is dashed at half its spacing.
            if (grid_level != null) {
                dash_spacing = getDashedSpacing(scale, thickness);
                dash_length = dash_spacing / 2.f;
                paint.setPathEffect(new DashPathEffect(new float[]{dash_length, dash_spacing}, 0));
            }

            return new GridLine(paint, dash_length, dash_spacing);
        }

        /**
         * Returns the corrected dash spacing (to counteract scaling)
         *
         * @param scale
         * @param thickness
         */
        static float getDashedSpacing(float scale, float thickness) {
            // level 0 should have 4x thickness
            float spacing = thickness * 4.f;

            // Example with thickness 1: scale 3 halves twice to spacing 1 and returns 3. Scale 0.3
            // doubles twice to 16 and returns 4.8.
            if (scale > 1.f) {
                float m = 1.f;
                while (m < scale) {
                    m *= 2.f;
                    spacing /= 2.f;
                }

            } else {
                float m = 1.f;
                while (m > scale) {
                    m /= 2.f;
                    spacing *= 2.f;
                }
            }

            // multiply by scale so that dash length and spacing remain at an equivalent ratio as zoomed in or out
            // (so always see similar length dashes, regardless of the zoom
            return spacing * scale;
        }

        static float getThicknessForLevel(Integer grid_level, float max_thickness) {
            // Only the origin line is thick; every other level is 1px.
            return grid_level == null ? max_thickness : 1.f;
        }
    }

    static class HighlightListener extends GestureDetector.SimpleOnGestureListener {
        final EnSketchViewDrawable drawable;
        boolean did_handle = false; // set if a long press in this gesture pushed an edit state

        HighlightListener(EnSketchViewDrawable drawable) {
            this.drawable = drawable;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            // Reset on each down, so did_handle reflects only the current gesture.
            did_handle = false;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            SketchState sh = drawable.history.getState();
            // The detector is fed converted events, so these coordinates are in sketch space.
            SketchState.Hit hit = sh.hit(drawable.slop, e.getX(), e.getY(), drawable.getToolbar().getHit());
            if (hit != null) {
                did_handle = true;
                // Setting did_handle makes handleTouchEvent report the gesture as dirty.
                drawable.history.pushState(hit.editState(drawable.history, sh));
            }
        }

        boolean didHandle() {
            return did_handle;
        }
    }
}
