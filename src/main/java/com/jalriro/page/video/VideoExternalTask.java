/*
 * Copies the videos an Intent points at into temporary files in the app's files directory, off the
 * main thread, then reports them through a callback. The constructor captures the Intent, the
 * callback, the content resolver and the files directory. doInBackground collects the Uris and
 * streams each one into a local-…mp4 file. onPostExecute then chooses one of three callback
 * methods by how many files came out. A Uri that fails is logged and skipped, so the remaining
 * ones are still copied.
 */
package com.jalriro.page.video;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalriro.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class VideoExternalTask extends AsyncTask<Void, Void, ArrayList<File>> {

    private static final String TAG = "VideoExternalTask";
    private static final String PREFIX = "local-";
    private static final String SUFFIX = ".mp4";
    /**
     * The background work uses only these captured values and never touches the Activity itself.
     */
    private ContentResolver contentResolver;
    private File filesDir;
    private Intent data;
    private VideoSavedCallBack callback;

    public VideoExternalTask(Activity activity, int requestCode, Intent data, VideoSavedCallBack callback) {
        this.data = data;
        this.callback = callback;
        this.contentResolver = activity.getContentResolver();
        this.filesDir = activity.getFilesDir();
    }

    @Override
    protected ArrayList<File> doInBackground(Void... params) {
        ArrayList<Uri> uris = new ArrayList<>();
        // A multi-select result carries ClipData with one Uri per item; otherwise the single Uri
        // comes from getData.
        if (data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }

        } else if (data.getData() != null) {
            uris.add(data.getData());
        } else {
            // Returning null instead of an empty list still reaches onError in onPostExecute.
            return null; // nothing to do
        }

        ArrayList<File> videoFiles = new ArrayList<>();
        for (Uri uri : uris) {
            // The scheme decides how the stream is opened, so items without a Uri or a scheme are
            // skipped.
            if (uri == null || uri.getScheme() == null) {
                continue;
            }
            InputStream inputStream = null;
            try {
                // http and https are fetched over the network through URL; any other scheme, such
                // as content or file, goes through the ContentResolver.
                if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                    inputStream = new URL(uri.toString()).openStream();
                } else if (contentResolver != null){
                    inputStream = contentResolver.openInputStream(uri);
                } else {
                    continue;
                }

                if (inputStream == null) {
                    Log.e(TAG, String
                                    .format("InputStream was null for the selected URI: %s", uri.toString())
                    );
                    continue;
                }

                File file = null;
                FileOutputStream output = null;
                try {
                    // createTempFile puts a unique part between the prefix and suffix, so several
                    // picked videos never overwrite one another in filesDir.
                    file = File.createTempFile(PREFIX, SUFFIX, filesDir);
                    output = new FileOutputStream(file);
                    IO.copy(inputStream, output);
                    videoFiles.add(file);
                } catch (IOException e) {
                    Log.e(TAG, "Could not create temporary file", e);
                    // A partly written file is removed, and rethrowing sends control to the outer
                    // catch, which logs it and moves on to the next Uri.
                    if (file != null) file.delete();
                    throw e;
                } finally {
                    // Both streams are closed whether or not the copy succeeded, and close
                    // failures are swallowed so they cannot remove a file already added to the
                    // list.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // We ignore it, quietly
                    }

                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            // We ignore it, quietly
                        }
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, "could not copy file", e);
            }

        }

        return videoFiles;
    }

    /**
     *
     * @param files the copied video files; null or empty if nothing could be copied.
     */
    @Override
    protected void onPostExecute(ArrayList<File> files) {
        // Zero, one and several files map to onError, onVideoSaved and onMultipleVideosSaved.
        if (files == null || files.size() == 0) {
            callback.onError();
        } else if (files.size() == 1) {
            callback.onVideoSaved(files.get(0));
        } else {
            callback.onMultipleVideosSaved(files);
        }
    }

    public interface VideoSavedCallBack {

        void onVideoSaved(File file);
        void onMultipleVideosSaved(ArrayList<File> files);
        void onError();
    }
}
