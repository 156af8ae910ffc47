/*
 * Wraps an Android Bitmap with a reference count and its full (pre-sampling) dimensions. Callers
 * increment before use and decrement when done, and the bitmap is recycled once the count reaches
 * zero or below. setBitmap recycles any previous bitmap and resets the count to zero, so getBitmap
 * returns null until increment is called.
 */
package com.jalriro.model.picture.bitmap;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;

public class RefBitmap
{
	private Bitmap bm;
	private int full_width, full_height;
	private int refcount;
	
	public RefBitmap(DimensionedBitmap d)
	{
		setBitmap(d);
	}
	
	public RefBitmap(Bitmap bitmap)
	{
		setBitmap(bitmap);
	}
	
	public synchronized void
	decrement()
	{
		refcount -= 1;
		// Using <= 0 means a surplus decrement also recycles; recycle then finds bm null and does
		// nothing.
		if (refcount <= 0)
			recycle();
	}
	
	public synchronized Bitmap
	getBitmap()
	{
		if (refcount == 0)
		{
			Crashlytics.logException(new RuntimeException("refcount is 0"));
			return null;
		}
		
		if (bm.isRecycled())
		{
			Crashlytics.logException(new RuntimeException("bitmap already recycled"));
			return null;
		}
		
		return bm;
	}
	
	public int
	getFullWidth()
	{ return full_width; }
	
	public int
	getFullHeight()
	{ return full_height; }
	
	public synchronized void
	increment()
	{ increment(1); }
	
	public synchronized void
	increment(int N)
	{
		refcount += N;
	}
	
	public void
	setBitmap(DimensionedBitmap d)
	{
		recycle();
		refcount = 0;
		bm = d.bitmap;
		full_width = d.full_width;
		full_height = d.full_height;
	}
	
	public void
	setBitmap(Bitmap bm)
	{
		recycle();
		refcount = 0;
		this.bm = bm;
		full_width = this.bm.getWidth();
		full_height = this.bm.getHeight();
	}
	
	void
	recycle()
	{
		if (bm != null)
		{
			bm.recycle();
			bm = null;
		}
	}
}
