package com.jalriro.model.picture.sample;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES10;

import org.json.JSONObject;

/**
 * Base sampler: keeps the longest side within the GL max texture size and only rotates in
 * postProcess.
 */
public class SampleSizeComputer
{
	private int subsample;
	
	public SampleSizeComputer()
	{
		subsample = 1;
	}
	
	/**
	 * Multiplies every sample size that compute returns.
	 */
	public void
	setSubsample(int s)
	{ subsample = s; }
	
	public int
	getSubsample()
	{ return subsample; }
	
	/**
	 *  Computes the sample size from the full bitmap size
	 *  doing nothing fancy except ensuring it isn't bigger than opengl
	 */
	public int
	compute(JSONObject meta, BitmapFactory.Options opts)
	{
		int[] gl_max = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, gl_max, 0);
		// A result under 64 is treated as unusable, and 2048 is used instead.
		if (gl_max[0] < 64)
			gl_max[0] = 2048;
		
		float req = gl_max[0];
		
		int value = 1;
		
		float size = Math.max(opts.outWidth, opts.outHeight);
		
		if (size < req)
			value = 1;
		else
		{
			// Example: a longest side of 5000 with a max of 2048 gives ceil(2.44) = 3.
			value = (int)Math.ceil(size/req);
		}
		return value * getSubsample();
	}
	
	public String
	getKey()
	{ return "maxsampler"; }
	
	/**
	 * Applies a custom hook to the BitmapFactory output
	 * default is just the original image, rotated by rot degrees
	 */
	public Bitmap
	postProcess(JSONObject meta, Bitmap bm, int rot)
	{
		// Returns the same instance, not a copy, when there is no rotation.
		if (rot == 0)
			return bm;
		Matrix m = new Matrix();
		m.postRotate(rot);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}
}
