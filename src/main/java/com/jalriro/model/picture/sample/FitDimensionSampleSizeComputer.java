/*
 * Samples and scales a bitmap to fit inside a requested box while keeping its own aspect, without
 * cropping. compute uses integer division: 4000x3000 against 1000x1000 gives max(4, 3) = 4 times
 * the subsample, and images already inside the box get only the subsample. postProcess rotates
 * first, so the fit uses the rotated dimensions.
 */
package com.jalriro.model.picture.sample;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.json.JSONObject;

public class FitDimensionSampleSizeComputer extends SampleSizeComputer
{
	final int reqWidth, reqHeight;
	final float reqAspect;
	
	public FitDimensionSampleSizeComputer(int rw, int rh)
	{
		reqWidth = rw;
		reqHeight = rh;
		reqAspect = (float)rw / (float)rh; // width is to height
	}
	
	@Override
	public int
	compute(JSONObject meta, BitmapFactory.Options opts)
	{
		int width = opts.outWidth;
		int height = opts.outHeight;
		
		if (width <= reqWidth && height <= reqHeight)
			return getSubsample();
		else
			return Math.max(width / reqWidth, height / reqHeight) * getSubsample();
	}
	
	@Override
	public String
	getKey()
	{ return "fit_dimension:" + reqWidth + ":" + reqHeight; }
	
	@Override
	public Bitmap
	postProcess(JSONObject meta, Bitmap bm, int rot)
	{
		if (rot != 0)
		{
			Matrix m = new Matrix();
			m.postRotate(rot);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		}
		// fit now
		float aspect = (float)bm.getWidth() / (float)bm.getHeight();
		// Example: 1600x900 (aspect 1.78) against 1000x1000 gives 1000 x round(1000/1.78) = 562.
		if (aspect > reqAspect)
		{
			return Bitmap.createScaledBitmap(bm,
				reqWidth, Math.round(reqWidth / aspect), true);
		}
		else
		{
			return Bitmap.createScaledBitmap(bm,
				Math.round(reqHeight * aspect), reqHeight, true);
		}
	}
}
