/*
 * Deletes stale files from the app's files directory on a background thread, then resolves the
 * caller's deferred on the main thread. doCleanup starts a task that first asks native code for
 * the sync queue stored beside the local-storage database. The task stops if that queue can't be
 * read, isn't JSON with a length, or still holds entries. Otherwise it collects the local source
 * files named by queued audio, picture and binary items, then deletes every other regular file
 * older than seven days, skipping anything under the database directory.
 */
package com.jalriro.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class DiskCleanup {
	private static final String TAG = "DiskCleanup";

	static {
		System.loadLibrary("en8");
	}

	private static class DiskCleanupTask extends AsyncTask<Void, Void, Void> {
		WeakReference<Context> context;
		Deferred<Void> deferred;

		DiskCleanupTask(Context context, Deferred<Void> deferred) {
			this.context = new WeakReference<Context>(context);
			this.deferred = deferred;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The context is held weakly, so a collected context ends the task early;
			// onPostExecute still runs after any return here, so the deferred is resolved on every
			// path.
			Context context = this.context.get();
			if(context == null) {
				return null;
			}
			String dbAbsolutePath = context.getDatabasePath(EventLoop.LOCALSTORAGE_NAME).getAbsolutePath();
			String dr = getSyncQueue(dbAbsolutePath);
			if(dr == null) {
				Log.d(TAG, "Couldn't get sync queue data, not proceeding with disk cleanup");
				return null;
			}
			try {
				JSONObject data = new JSONObject(dr);
				// A positive length means items are still waiting to sync, and files they need
				// could otherwise be deleted.
				if(data.getInt("length") > 0) {
					Log.d(TAG, "Syncing, not proceeding with disk cleanup");
					return null;
				}
			} catch(JSONException e) {
				Log.d(TAG, "Couldn't get queue length, not proceeding with disk cleanup");
				return null;
			}
			HashMap<String, String> items = getSyncQueueItems(dbAbsolutePath);
			if(items == null) {
				Log.d(TAG, "Can't get sync queue items, not proceeding with disk cleanup");
				return null;
			}
			Set<String> includedData = new HashSet<>();
			includedData.add("audio");
			includedData.add("picture");
			includedData.add("binary");
			Set<File> localFileURIs = new HashSet<>();
			try {
				for(String item : items.values()) {
					JSONObject data = new JSONObject(item).getJSONObject("data");
					// Only these modes with a non-null source URI protect a file; the URI becomes
					// a File, so it matches a listed file only when the paths are equal.
					if(includedData.contains(JsEnv.nonNullString(data, "mode")) && !data.isNull("source_uri")) {
						localFileURIs.add(new File(new URI(JsEnv.nonNullString(data, "source_uri"))));
					}
				}
			} catch(JSONException e) {
				Log.d(TAG, "JSON parsing error, not proceeding with disk cleanup");
				return null;
			} catch(URISyntaxException e) {
				Log.d(TAG, "URI parsing error, not proceeding with disk cleanup");
				return null;
			}

			DateTime sevenDaysAgo = DateTime.now().minusDays(7);
			String sqlitePath = context.getDatabasePath(EventLoop.LOCALSTORAGE_NAME).getParent();

			for(File file : getAllFiles(context.getFilesDir())) {
				if(file.isDirectory()) continue;
				if(localFileURIs.contains(file)) continue;
				// A file touched 3 days ago is after the cutoff and is kept; one touched 10 days
				// ago moves on to the remaining checks.
				if(new DateTime(file.lastModified()).isAfter(sevenDaysAgo)) continue;
				if(file.getAbsolutePath().startsWith(sqlitePath)) {
					continue;
				}
				IO.deleteDir(file);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			deferred.resolve(null);
		}
	}

	/**
	 * Breadth-first walk that returns only regular files; directories are expanded but not
	 * returned, and a directory whose listing fails is skipped.
	 */
	private static List<File> getAllFiles(File dir) {
		List<File> files = new ArrayList<>();
		Queue<File> fileTree = new LinkedList<>();
		File[] top = dir.listFiles();
		if(top != null) fileTree.addAll(Arrays.asList(top));

		while(!fileTree.isEmpty()) {
			File file = fileTree.remove();
			if(file.isDirectory()) {
				File[] sub = file.listFiles();
				if(sub != null) fileTree.addAll(Arrays.asList(sub));
			} else {
				files.add(file);
			}
		}
		return files;
	}

	public static void doCleanup(Context context, Deferred<Void> deferred) {
		DiskCleanupTask task = new DiskCleanupTask(context, deferred);
		task.execute();
	}

	private static native HashMap<String, String> getSyncQueueItems(String dbAbsolutePath);
	private static native String getSyncQueue(String dbAbsolutePath);
}
