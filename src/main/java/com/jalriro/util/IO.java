/*
 * Stream copying and file-tree helpers. copy moves bytes through one buffer until end of stream
 * and returns the count; the ignoring variant logs a failed copy and closes both streams whatever
 * happens. The size helper sums file lengths down a tree. deleteDir removes a tree depth-first,
 * and deleteCache applies it to the cache directory.
 */
package com.jalriro.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	public static long copy(InputStream in, OutputStream out) throws IOException {
		return IO.copy(in, out, DEFAULT_BUFFER_SIZE);
	}

	public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		long count = 0;
		byte[] buffer = new byte[bufferSize];
		int n;
		while((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void copyIgnoringIOException(InputStream in, OutputStream out) {
		copyIgnoringIOException(in, out, DEFAULT_BUFFER_SIZE);
	}

	public static void copyIgnoringIOException(InputStream in, OutputStream out, int bufferSize) {
		try {
			IO.copy(in, out, bufferSize);
		} catch(IOException e) {
			// log and fail silently
			Log.i(IO.class.getCanonicalName(), "Got an IOException while trying to copy between steams.", e);
		} finally {
			try {
				if(in != null) in.close();
			} catch(IOException e) {
				// ignored
			}
			try {
				if(out != null) out.close();
			} catch(IOException e) {
				// ignored
			}
		}
	}

	public static long getFileSizeRecursively(File f) {
		return IO.getFileSizeRecursively(f, null);
	}

	public static long getFileSizeRecursively(String filePath) {
		return IO.getFileSizeRecursively(new File(filePath), null);
	}

	public static long getFileSizeRecursively(File f, FilenameFilter filter) {
		if(!f.exists()) return 0;
		if(f.isDirectory()) {
			long size = 0;
			File files[] = f.listFiles(filter);
			if(files == null) return 0;
			for(File file : files) {
				// The recursive call drops the filter, so the filter only selects this directory's
				// direct children; deeper levels are summed in full.
				size += IO.getFileSizeRecursively(file);
			}
			return size;
		}
		return f.length();
	}

	public static boolean deleteCache(Context context) {
		try {
			IO.deleteDir(context.getCacheDir());
			return true;
		} catch(Exception e) {
			Crashlytics.logException(e);
			return false;
		}
	}

	/**
	 * Returns false for null or missing paths, an unreadable listing, or the first child that
	 * can't be removed, stopping there and leaving the rest in place; children go first because a
	 * directory must be empty to delete.
	 */
	public static boolean deleteDir(File dir) {
		if(dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if(children == null) {
				return false;
			}
			for(String aChildren : children) {
				boolean success = IO.deleteDir(new File(dir, aChildren));
				if(!success) {
					return false;
				}
			}
			return dir.delete();
		} else if(dir != null && dir.isFile()) {
			return dir.delete();
		} else {
			return false;
		}
	}
}
