/*
 * Keeps an ordered list of imported file records for the UI thread. addAll appends, iteration
 * walks the list, and toJSON maps each internal URI to its name and content type, leaving out
 * size. deleteAll empties the queue and also removes the underlying files; clear only forgets the
 * entries.
 */
package com.jalriro.util.document_import;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@UiThread
public class DocumentImportQueue implements Iterable<DocumentImportInternalFile> {
	ArrayList<DocumentImportInternalFile> files = new ArrayList<>();


	public void addAll( ArrayList<DocumentImportInternalFile> files ) {
		this.files.addAll(files);
	}

	@NonNull
	@Override
	public Iterator<DocumentImportInternalFile> iterator() {
		return files.iterator();
	}

	public void deleteAll() {

		// Swapping in a fresh list before the task starts means the background loop iterates a
		// list the UI thread no longer changes, so later addAll calls cannot alter it mid-loop.
		final ArrayList<DocumentImportInternalFile> files_to_delete = files;
		files = new ArrayList<>();

		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground( Void... voids ) {
				for ( DocumentImportInternalFile file : files_to_delete ) {
					try {
						// URI.create and File(URI) throw IllegalArgumentException for malformed or
						// non-file URIs; catching it per entry lets the remaining files still be
						// deleted.
						new File(URI.create(file.internalUri)).delete();
					} catch ( IllegalArgumentException | SecurityException e ) {}
				}
				return null;
			}
		}.execute();

	}

	public void clear() {
		files.clear();
	}


	public JSONObject toJSON() throws JSONException {

		JSONObject jo = new JSONObject();

		for ( DocumentImportInternalFile file : files ) {
			JSONObject file_data = new JSONObject();
			file_data.put("name", file.name);
			file_data.put("content-type", file.contentType);

			// Entries sharing a URI collapse into one key, and the later entry's data replaces the
			// earlier one.
			jo.put(file.internalUri, file_data);
		}

		return jo;
	}


}
