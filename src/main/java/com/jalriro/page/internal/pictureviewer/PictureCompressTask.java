/*
 * Writes a bitmap to a new temporary file in a given directory as full-quality JPEG or PNG, off
 * the main thread, and reports the file's URI string to a callback. The constructor takes a
 * reference on the shared bitmap and onPostExecute releases it, so the bitmap stays alive while
 * doInBackground compresses it. Each failure is logged and yields null instead of a URI.
 */
package com.jalriro.page.internal.pictureviewer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalriro.model.picture.bitmap.RefBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureCompressTask extends AsyncTask<Void, Void, String>
{
    public interface OnPictureCompressDone
    {
        public void onPictureCompressDone(final String name);
    }
    
    final RefBitmap bitmap;
    final File cachedir;
    final FileFormat format;
    final OnPictureCompressDone callback;
    
    private static final String TAG = "PictureCompressTask";
    private static final String PREFIX = "compress-";
    
    /**
     * Pairs each output format with the Bitmap compression format and the suffix used for the temp
     * file name.
     */
    public enum FileFormat
    {
        JPG
        {
            @Override
            Bitmap.CompressFormat getCompressFormat()
            {
                return Bitmap.CompressFormat.JPEG;
            }
            
            @Override
            String getSuffix()
            {
                return ".jpg";
            }
        },
        PNG
        {
            @Override
            Bitmap.CompressFormat getCompressFormat()
            {
                return Bitmap.CompressFormat.PNG;
            }
            
            @Override
            String getSuffix()
            {
                return ".png";
            }
        };
        
        abstract Bitmap.CompressFormat getCompressFormat();
        
        abstract String getSuffix();
    }
    
    public PictureCompressTask(final RefBitmap bitmap, final File cachedir, final FileFormat format, final OnPictureCompressDone callback)
    {
        // Taken before the task starts; released in onPostExecute once the background write is
        // over.
        bitmap.increment();
        
        this.bitmap = bitmap;
        this.cachedir = cachedir;
        this.format = format;
        this.callback = callback;
    }
    
    @Override
    protected String doInBackground(final Void... params)
    {
        final File file;
        try
        {
            // Creates a uniquely named file whose name starts with compress- and ends in the
            // format's suffix; if this fails, null is returned before anything is written.
            file = File.createTempFile(PREFIX, format.getSuffix(), this.cachedir);
        }
        catch (IOException e)
        {
            Log.e(TAG, "could not create temp file", e);
            return null;
        }
        
        try (final FileOutputStream stream = new FileOutputStream(file))
        {
            // Quality 100 is the highest JPEG setting, and PNG, being lossless, ignores it; a
            // false return yields null and leaves the partly written file in place.
            if (!bitmap.getBitmap().compress(format.getCompressFormat(), 100, stream))
            {
                Log.e(TAG, "could not compress picture");
                return null;
            }
            // On success the result is a file: URI string built from the temp file's path.
            return Uri.fromFile(file).toString();
        }
        catch (IOException e)
        {
            Log.e(TAG, "could not save rotated picture", e);
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(final String result)
    {
        bitmap.decrement();
        callback.onPictureCompressDone(result);
    }
}
