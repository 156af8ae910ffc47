/*
 * The constructor captures the result code, the intent, the files directory and the
 * ContentResolver, so the background work needs nothing else from the activity. doInBackground
 * collects source URIs from the result and copies each into a new file, skipping any that fail.
 * onPostExecute then picks the error, single-picture or multiple-picture callback from how many
 * copies succeeded.
 */
package com.jalriro.page.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.jalriro.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Async task used to take an image from photos/documents/etc and move it to the app's private storage
 * On completion, fires PictureSavedCallback with result file or error
 */
public class CameraExternalImageTask extends AsyncTask<Void, Void, ArrayList<File>> {
    private static final String TAG = "CameraExternalImageTask";
    private int resultcode;
    private Intent intent;
    private CameraPictureTask.PictureSavedCallback callback;
    private File filesDir;
    private ContentResolver contentResolver;

    public CameraExternalImageTask(Activity activity, int resultcode, Intent intent, CameraPictureTask.PictureSavedCallback callback) {
        this.resultcode = resultcode;
        this.intent = intent;
        this.callback = callback;
        this.filesDir = activity.getFilesDir();
        this.contentResolver = activity.getContentResolver();
    }

    @Override
    protected ArrayList<File> doInBackground(Void ... params) {

        // A cancelled or failed pick returns null, and onPostExecute reports it as an error.
        if(this.resultcode == Activity.RESULT_OK) {
            ArrayList<Uri> sourceUris = new ArrayList<>();
            // ClipData carries multi-item selections and is checked first; getData is used only
            // when there is no ClipData.
            if (Build.VERSION.SDK_INT >= 16 && this.intent.getClipData() != null) {
                ClipData mClipData = this.intent.getClipData();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    sourceUris.add(mClipData.getItemAt(i).getUri());
                }
            } else {
                if ((this.intent.getData() == null)) {
                    return null;
                }
                sourceUris.add(this.intent.getData());
            }

            ArrayList<File> localFiles = new ArrayList<>();
            for(Uri sourceUri : sourceUris) {
                // The scheme decides where the stream comes from, so a URI without one cannot be
                // read and is skipped.
                if(sourceUri == null || sourceUri.getScheme() == null) {
                    continue;
                }
                InputStream is = null;
                try {

                    // http and https URIs are read directly over the network; every other scheme
                    // goes through the ContentResolver.
                    if(sourceUri.getScheme().equals("http") || sourceUri.getScheme().equals("https")) {
                        is = new URL(sourceUri.toString()).openStream();
                    } else {
                        if(contentResolver == null) {
                            continue;
                        }
                        is = contentResolver.openInputStream(sourceUri);
                    }

                    // A null stream means nothing can be copied for this URI, so it is skipped and
                    // not added to the result.
                    if (is == null) {
                        Log.e(TAG, String.format("InputStream was null for the selected URI: %s", sourceUri.toString()));
                        continue;
                    }

                    // copy InputStream to file
                    File localFile = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        // Every copy gets a fresh uniquely named "local-….jpg" file in the files
                        // directory, whatever the source's real format.
                        localFile = File.createTempFile("local-", ".jpg", this.filesDir);
                        fileOutputStream = new FileOutputStream(localFile);
                        IO.copy(is, fileOutputStream);
                    } catch (IOException e) {
                        Log.e(TAG, "could not create temp file", e);
                        // The partly written file is deleted so a failed copy leaves nothing
                        // behind, and the rethrow sends control to the outer catch, which logs the
                        // error and skips this URI.
                        if (localFile != null) localFile.delete();
                        throw e;

                    }
                    finally {
                        // The finally block closes both streams whether or not the copy succeeded;
                        // close errors are ignored because the copy's outcome is already settled.
                        try { is.close(); } catch (IOException e) { /* ignore */  }
                        try { if(fileOutputStream != null) fileOutputStream.close(); } catch (IOException e) { /* ignore */  }
                    }
                    // Reached only after a successful copy.
                    localFiles.add(localFile);
                } catch (IOException e) {
                    Log.e(TAG, "could not copy file", e);
                }
            }
            return localFiles;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<File> localFiles) {
        // An empty list, meaning every URI was skipped or failed, is reported the same way as a
        // null result.
        if(localFiles ==null || localFiles.size() == 0) {
            this.callback.onError();
        }
        else if (localFiles.size() == 1) {
            // A single file is wrapped as a PictureResult with Good status.
            this.callback.onPictureSaved(new PictureResult(localFiles.get(0), PictureHelp.PictureStatus.Good));
        } else {
            this.callback.onMultiplePicturesSaved(localFiles);
        }
    }
}
