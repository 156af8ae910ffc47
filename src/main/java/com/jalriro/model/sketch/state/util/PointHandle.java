package com.jalriro.model.sketch.state.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.jalriro.R;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePathPaint;
import com.jalriro.ui.brand.Brand;

/**
 * Handle drawing and interaction for points and paths by drawing a filled
 * circle for each point and a highlighted outline for paths.
 */
public class PointHandle
{
    /**
     * Sizes are in dip and multiplied by dip before use; BG_ALPHA values are 0 to 255 alphas for
     * drawPath.
     */
    static final float HIGHLIGHT_STROKE = 5;
    public static final float POINT_SMALL = 10;
    public static final float POINT_NORMAL = 15;
    public static final float POINT_ICON = 20;
    public static final int BG_ALPHA_FULL = 255;
    public static final int BG_ALPHA_NORMAL = 200;
    public static final int BG_ALPHA_EPHEMERAL = 50;

    final Paint pathStroke;
    final Paint pathFill;
    final Paint highlightPathStroke;
    final Paint highlightPointFill;

    final Path path = new Path();
    final Path transformPath = new Path();
    final PointF transformPoint = new PointF();
    /**
     * Pixels per dip, read from the singlePixel dimension.
     */
    final float dip;

    /**
     * Small class to carry images that can be drawn in the center of a Point for
     * shapes and icons.
     */
    public static class Icon
    {
        final Drawable drawable;
        public Icon(final Drawable drawable)
        {
            this.drawable = drawable;
        }

        /**
         * Draw the icon scaled to fit in the handle, centered at the point.
         * @param canvas Target canvas
         * @param point Point to draw on
         * @param diameter Width of the handle
         */
        void draw(Canvas canvas, PointF point, float diameter)
        {
            // Bounds reach diameter on each side of the point; drawIcon passes the handle radius,
            // so the icon fills the circle's bounding square.
            drawable.setBounds(Math.round(point.x - diameter), Math.round(point.y - diameter), Math.round(point.x + diameter), Math.round(point.y + diameter));
            drawable.draw(canvas);
        }
    }

    /**
     * Constructor for a Point
     * @param context Context to determine sizes
     * @param pathStrokeWidth Width of path line stroke
     */
    public PointHandle(final Context context, final int pathForeground, final int pathBackground, final float pathStrokeWidth)
    {
        // Collect stuff
        dip = context.getResources().getDimension(R.dimen.singlePixel);

        // Prepare the paints
        pathStroke = new Paint();
        pathStroke.setAntiAlias(true);
        pathStroke.setStyle(Paint.Style.STROKE);
        pathStroke.setStrokeJoin(Paint.Join.ROUND);
        pathStroke.setStrokeCap(Paint.Cap.ROUND);
        pathStroke.setStrokeWidth(pathStrokeWidth);

        // The copy keeps anti-aliasing, round join and cap, and width; only the style changes.
        pathFill = new Paint(pathStroke);
        pathFill.setStyle(Paint.Style.FILL);

        highlightPathStroke = new Paint(pathStroke);
        highlightPathStroke.setStyle(Paint.Style.STROKE);                   // Handle halo paint
        // The halo is 5 dip wider than the stroke and drawn beneath it, so about 2.5 dip shows on
        // each side; e.g. a 3 px stroke at 2 px per dip gives a 13 px halo.
        highlightPathStroke.setStrokeWidth(pathStroke.getStrokeWidth() + HIGHLIGHT_STROKE * dip);
        highlightPathStroke.setColor(Brand.getPrimary());

        highlightPointFill = new Paint(pathStroke);
        highlightPointFill.setStyle(Paint.Style.FILL);
        highlightPointFill.setColor(Brand.getPrimary());

        // Sets the colors after the paints exist, because setColor writes into pathStroke and
        // pathFill.
        setColor(pathForeground, pathBackground);
    }

    /**
     * Simple constructor for a Point
     * @param context Context to determine sizes
     */
    public PointHandle(final Context context, final int pathForeground)
    {
        // A background of 0 has zero alpha, so drawPath never fills paths for this handle.
        this(context, pathForeground, 0);
    }

    /**
     * Simple constructor for a point
     * @param context Context to determine sizes
     * @param pathForeground Foreground color for path
     * @param pathBackground Background color for path if there is a fill
     */
    public PointHandle(final Context context, final int pathForeground, final int pathBackground)
    {
        this(context, pathForeground, pathBackground, context.getResources().getDimension(R.dimen.sketchPathStroke));
    }

    public PointHandle(final SerializablePathPaint paint)
    {
        this(paint.getContext(), paint.getForeground(), paint.getBackground());
    }

    /**
     * Setter for the handle color.
     * @param pathForeground Foreground color for path
     * @param pathBackground Background color for path if there is a fill
     */
    public void setColor(final int pathForeground, final int pathBackground)
    {
        pathStroke.setColor(pathForeground);
        pathFill.setColor(pathBackground);
    }

    public void setColor(final SerializablePathPaint paint)
    {
        setColor(paint.getForeground(), paint.getBackground());
    }

    /**
     * Draw a handle for a point.
     * @param canvas Canvas to draw on
     * @param matrix Matrix to anchor the point
     * @param point Point to draw
     * @param radius Radius of the handle
     * @return Transformed point
     */
    PointF drawHandle(Canvas canvas, final QueryableMatrix matrix, final PointF point, final float radius)
    {
        // Work on the transformed point
        path.rewind();
        // The radius is divided by the matrix scale so the transform scales it back, keeping the
        // handle the same size on screen at any zoom.
        path.addCircle(point.x, point.y, radius / matrix.getScale(), Path.Direction.CCW);
        matrix.transformPath(path, transformPath);

        // Filled handle circle
        canvas.drawPath(transformPath, highlightPointFill);

        // Map result back onto a transformed point
        matrix.mapPoint(transformPoint, point);
        // This is the shared transformPoint field; the next call overwrites it, so copy it to keep
        // it.
        return transformPoint;
    }

    /**
     * Draw a handle for a point.
     * @param canvas Canvas to draw on
     * @param matrix Matrix to anchor the point
     * @param point Point to draw
     */
    public void drawPoint(Canvas canvas, final QueryableMatrix matrix, final PointF point)
    {
        drawPoint(canvas, matrix, point, POINT_NORMAL);
    }

    /**
     * Draw a handle for a point.
     * @param canvas Canvas to draw on
     * @param matrix Matrix to anchor the point
     * @param point Point to draw
     * @param radius Radius of the handle in DIP
     */
    public void drawPoint(Canvas canvas, final QueryableMatrix matrix, final PointF point, final float radius)
    {
        // Converts the dip radius to pixels.
        drawHandle(canvas, matrix, point, radius * dip);
    }

    /**
     * Draw a handle for a point with an icon.
     * @param canvas Canvas to draw on
     * @param matrix Matrix to anchor the point
     * @param point Point to draw
     * @param icon Icon to present
     */
    public void drawIcon(Canvas canvas, final QueryableMatrix matrix, final PointF point, final Icon icon)
    {
        // Icon handles always use the POINT_ICON radius.
        final float radius = dip * POINT_ICON;
        final PointF anchor = drawHandle(canvas, matrix, point, radius);

        if (null != icon)
            icon.draw(canvas, anchor, radius);
    }

    /**
     * Draw a path that is transformed to match what is actually drawn on the screen.
     * @param canvas Canvas to draw on
     * @param matrix Matrix that defines the visual relationship to the path data
     * @param path Path to draw
     * @param pathBackgroundAlpha Background alpha for filled paths (Ignored when the fill color is transparent)
     */
    public void drawPath(Canvas canvas, final QueryableMatrix matrix, final Path path, final int pathBackgroundAlpha)
    {
        // First the halo that surrounds the path visually
        matrix.transformPath(path, transformPath);
        canvas.drawPath(transformPath, highlightPathStroke);

        // Step 1: Paint the fill. Alpha controls if there is a fill
        if (Color.alpha(pathFill.getColor()) != 0 && pathBackgroundAlpha > 0)
        {
            pathFill.setAlpha(pathBackgroundAlpha);
            canvas.drawPath(transformPath, pathFill);
        }

        // Step 2: Paint the anti-aliased stroke.
        canvas.drawPath(transformPath, pathStroke);
    }

    /**
     * Does a point in XY coordinate system hit the handle of another point XY coordinate system.
     * @param ts Touch slop adjuster
     * @param touch XY coordinates of the touch position
     * @param point XY coordinates of the point to calculate hit detection for
     * @param radius Hit detection radius
     * @return True if the touch position hits the point with a touch slop radius
     */
    public boolean didTouch(final SketchTouchSlop ts, final PointF touch, final PointF point, final float radius)
    {
        // The dip radius is turned into pixels before the slop scales it.
        return SketchTouchSlop.withinThreshold(touch, point, ts.getSketchTouchSlop(dip * radius));
    }

    /**
     * Snap a point in the model coordinate system if the touch position hits the
     * handle drawn for the point.
     * @param ts Touch slop
     * @param radius Hit detection radius
     * @param point Point under test
     * @param returnedPoint Point to return a snapped or recycled point
     * @return true if snap happened (and returnedPoint is updated), false if touch was ineffective
     */
    public boolean snapPoint(final SketchTouchSlop ts, final PointF point, final float radius, final PointF returnedPoint)
    {
        // returnedPoint is the touch position on entry and is replaced by the snap point on a hit;
        // distance is symmetric, so argument order does not matter.
        final boolean didTouch = didTouch(ts, point, returnedPoint, radius);
        if (didTouch)
            returnedPoint.set(point);

        return didTouch;
    }
}
