/*
 * Two things run independently: the media scanner connection opened in the constructor and the
 * background copy. Whichever finishes second starts the scan. After scanning, the connection is
 * closed and the callback receives the scanned Uri, or null if the copy failed.
 */
package com.jalriro.page.video;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Copies a video into DCIM/Jalriro under a timestamped name. It then has the media scanner index
 * the copy and hands the resulting Uri to the callback.
 */
public class VideoSaveTask extends AsyncTask<String, Void, String> implements MediaScannerConnection.MediaScannerConnectionClient {

    private OnVideoSaveDone callback;
    private MediaScannerConnection mediaScannerConnection;
    private String result = null;

    public VideoSaveTask(Context context, OnVideoSaveDone callback) {
        this.callback = callback;
        mediaScannerConnection = new MediaScannerConnection(context, this);
        mediaScannerConnection.connect();
    }

    @Override
    protected String doInBackground(String... params) {
        String sourcePath = params[0];
        String destinationDirectory = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Jalriro";
        File directory = new File(destinationDirectory);
        // mkdir does nothing when the folder already exists.
        directory.mkdir();

        Calendar calendar = Calendar.getInstance();
        StringBuilder dateString = new StringBuilder();
        dateString.append(String.valueOf(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, so 1 is added and a leading zero goes before months up to
        // September; in March MONTH is 2, which gives "03".
        dateString.append(calendar.get(Calendar.MONTH) < 9 ? "0" : "").append(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        dateString.append(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))).append("_");
        // The epoch milliseconds make each name distinct even for several saves on the same day.
        dateString.append(String.valueOf(calendar.getTimeInMillis()));

        String destinationPath = destinationDirectory + "/" + dateString;
        destinationPath += ".mp4";

        // Copies in 1 KB chunks; try-with-resources closes both streams, which flushes the
        // buffered output before the path is returned.
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourcePath));
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationPath, false))) {
            byte[] buf = new byte[1024];
            int count;
            while ((count = bis.read(buf)) != -1) {
                bos.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes any partial file and returns null, which onPostExecute passes
            // to the callback as a null Uri.
            new File(destinationPath).delete();
            return null;
        }

        return destinationPath;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            mediaScannerConnection.disconnect();
            callback.onVideoSaveDone(null);
            return;
        }
        // Stored so that onMediaScannerConnected can start the scan if the connection was not
        // ready yet.
        this.result = result;
        if (mediaScannerConnection.isConnected()) {
            actuallyScan();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // result is still null while the copy runs, so a connection that arrives first just waits
        // for onPostExecute.
        if (result != null) {
            actuallyScan();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The connection serves a single scan, so it is closed before the Uri is handed on.
        mediaScannerConnection.disconnect();
        callback.onVideoSaveDone(uri);
    }

    private void actuallyScan() {
        mediaScannerConnection.scanFile(result, null);
    }

    public interface OnVideoSaveDone {
        void onVideoSaveDone(Uri uri);
    }
}
