/*
 * Saves raw camera bytes as a temporary JPEG in the app's private files directory on a background
 * thread, grades the bytes with PictureHelp, and hands the resulting PictureResult to a
 * PictureSavedCallback on the UI thread. When copying is enabled and the save succeeded, it then
 * runs a PictureCopyTask. That task duplicates the file into a Pictures/jalriro folder in public
 * storage under a timestamp name and asks the media scanner to index it. The copy task is built
 * once in the constructor, and an AsyncTask can run only once, so each CameraPictureTask serves
 * one picture.
 */
package com.jalriro.page.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jalriro.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CameraPictureTask extends AsyncTask<byte[], Void, PictureResult> {

	private static final String TAG = "CameraPictureTask";

	static final String PREFIX = "local-";
	static final String SUFFIX = ".jpg";

	/**
	 * Copies a saved picture into the shared Pictures/jalriro folder and requests a media scan.
	 * Any failure returns null, so onPostExecute then does nothing.
	 */
	public static class PictureCopyTask extends AsyncTask<PictureResult, Void, PictureResult> {
		private Context appContext;

		public PictureCopyTask(Context context) {
			this.appContext = context.getApplicationContext();
		}

		/**
		 * Names the copy after the current second. If that name is taken it tries .2, .3 and so
		 * on, because i is raised before its first use: with <stamp>.jpg and <stamp>.2.jpg present
		 * it returns <stamp>.3.jpg. The mkdirs result is ignored and exists is checked instead,
		 * because mkdirs also reports false for a folder that is already there.
		 */
		private File getExternalStorageFile() {
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"jalriro");

			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
			File filename = new File(dir, String.format("%1$s.jpg", timeStamp));

			dir.mkdirs();
			if (!dir.exists())
				return null;

			int i = 1;
			while (filename.exists()) {
				i++;
				filename = new File(dir,String.format(Locale.US, "%1$s.%2$d.jpg", timeStamp, i));
			}
			return filename;
		}

		@Override
		protected PictureResult doInBackground(PictureResult... photos) {
			PictureResult photo = photos[0];

			File output = getExternalStorageFile();
			if (output == null) {
				return null;
			}

			// The streams close innermost first, and any IOException from opening, copying or
			// closing is logged and turned into a null result.
			try {
				InputStream from = new FileInputStream(photo.file);
				try {
					OutputStream to = new FileOutputStream(output);
					try {
						IO.copy(from, to);
					} finally {
						to.close();
					}
				} finally {
					from.close();
				}
				// The copy keeps the status graded for the original bytes.
				return new PictureResult(output,photo.status);
			} catch (IOException e) {
				Log.e(this.getClass().getCanonicalName(), "Photo copy failed.", e);
				// don't crash
			}
			return null;
		}

		@Override
		protected void onPostExecute(PictureResult result) {
			if (result == null)
				return;
			// Broadcast a media scan request for the new file.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(result.file));
			// Sent as a system broadcast so the media scanner receives the request.
			appContext.sendBroadcast(intent);
		}
	};

	private PictureSavedCallback callback;
	private PictureCopyTask copyTask;
	private File filesDir;
	private boolean copy;

	public interface PictureSavedCallback {
		
		public void onPictureSaved(PictureResult picture);

		public void onError();

		void onMultiplePicturesSaved(ArrayList<File> data);
	}

	public CameraPictureTask(PictureSavedCallback callback, Context context, boolean copy_images) {
		this.callback = callback;
		this.copy = copy_images;
		this.filesDir = context.getFilesDir();

		copyTask = new PictureCopyTask(context);
	}

	@Override
	protected PictureResult doInBackground(byte[]... dataArray) {
		byte[] data = dataArray[0];
		File outputFile;
		try {
			// createTempFile inserts a random part between prefix and suffix, so each shot gets a
			// new file.
			outputFile = File.createTempFile(PREFIX, SUFFIX, filesDir);
		} catch (IOException e) {
			Log.e(TAG, "could not create temp file", e);
			return null;
		}
		try {
			FileOutputStream fos = new FileOutputStream(outputFile);
			try {
				fos.write(data);
				// The result is built before the finally block closes the stream; if close throws,
				// the catch below still returns null.
				return new PictureResult(outputFile,PictureHelp.statusForImageWithData(data));
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "could not save picture", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(PictureResult photo) {
		// The callback runs even when saving failed, and then receives null; the copy starts only
		// afterwards and only for a saved picture.
		callback.onPictureSaved(photo);
		if (photo != null && copy) {
			copyTask.execute(photo);
		}
	}

}
