/*
 * Converts the system touch slop from screen pixels to sketch units by dividing by the drawable's
 * scale, which is read on each call so it follows zoom. It also provides inclusive distance checks
 * between points.
 */
package com.jalriro.model.sketch;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.jalriro.ui.sketch.EnSketchViewDrawable;

/**
 * Varies with drawable scale
 */
public class SketchTouchSlop
{
	final int screenTouchSlop;
	final EnSketchViewDrawable drawable;
	public final float density;
	
	public
	SketchTouchSlop(Context ctx, EnSketchViewDrawable drawable)
	{
		this.drawable = drawable;
		
		ViewConfiguration vc = ViewConfiguration.get(ctx);
		
		this.screenTouchSlop = vc.getScaledTouchSlop();
		
		final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		density = dm.density;
	}
	
	public float px(float val) { return val * density; }
	
	public float
	getScreenTouchSlop()
	{
		return screenTouchSlop;
	}
	
	public float
	getSketchTouchSlop()
	{
		return getSketchTouchSlop(0);
	}
	
	
	
	public float
	getSketchTouchSlop(float offset)
	{
		// Example: slop 16, offset 0 and scale 2 give 8 sketch units.
		return (screenTouchSlop + offset) / drawable.getScale();
	}
	
	public float
	getDrawableScale()
	{ return drawable.getScale();  }
	
	public boolean
	didMove(PointF a, PointF b)
	{
		// This compares against the screen slop, so a and b are expected in screen coordinates.
		return !withinThreshold(a,b,getScreenTouchSlop());
	}
	
	public static float
	distance(float x1, float y1, float x2, float y2)
	{
		return (float)Math.sqrt(square(x1-x2)+square(y1-y2));
	}
	
	public static boolean
	withinThreshold(float x1, float y1, float x2, float y2, float t)
	{
		// Compares squared lengths, so no square root is needed; a distance exactly equal to t
		// counts as within.
		float sum = square(x1-x2)+square(y1-y2);
		return sum <= square(t);
	}
	
	public static boolean
	withinThreshold(PointF a, PointF b, float t)
	{
		return withinThreshold(a.x,a.y,b.x,b.y,t);
	}
	
	private static float
	square(float f)
	{ return f * f; }
}
