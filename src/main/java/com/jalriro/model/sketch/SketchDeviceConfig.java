/*
 * Holds the Context and display density for a sketch. px multiplies by density and dp divides by
 * it, so at density 2, px(10) is 20 and dp(20) is 10.
 */
package com.jalriro.model.sketch;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * A sketch wrapper for anything which might vary by device (or orientation)
 */
public class SketchDeviceConfig
{
	final Context context;
	
	public final float density;
	
	public SketchDeviceConfig(Context ctx)
	{
		context = ctx;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
	}
	
	public Context
	getContext()
	{ return context; }
	
	public Resources
	getResources()
	{ return context.getResources(); }
	
	public float
	px(float val)
	{
		return val * density;
	}
	
	public float
	dp(float px)
	{
		return px / density;
	}
}
