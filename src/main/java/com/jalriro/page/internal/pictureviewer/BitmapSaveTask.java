/*
 * Saves a reference-counted picture's bitmap into the device's shared image collection on a
 * background thread and reports the outcome to a callback. doInBackground reads only the first
 * argument and inserts its bitmap through MediaStore with an empty title and description.
 * onPostExecute hands the resulting URL string to the callback on the main thread, or null when
 * the argument or its bitmap is null.
 */
package com.jalriro.page.internal.pictureviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.model.picture.bitmap.RefBitmap;

public class BitmapSaveTask extends AsyncTask<RefBitmap, Integer, String>
{
    public interface OnBitmapSaveDone
    {
        void onBitmapSaveDone(@Nullable final String url);
    }
    
    private OnBitmapSaveDone callback;
    
    @NonNull
    final ContentResolver contentResolver;
    
    public BitmapSaveTask(@NonNull final Context context, final OnBitmapSaveDone callback)
    {
        this.callback = callback;
        this.contentResolver = context.getContentResolver();
    }
    
    @Override
    protected String doInBackground(final RefBitmap... params)
    {
        final RefBitmap record = params[ 0 ];
        if (record != null)
        {
            final Bitmap bitmap = record.getBitmap();
            if (bitmap != null)
            {
                return MediaStore.Images.Media.insertImage(contentResolver, bitmap, "", "");
            }
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(final String result)
    {
        callback.onBitmapSaveDone(result);
    }
}
