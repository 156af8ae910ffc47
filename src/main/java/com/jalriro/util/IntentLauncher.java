/*
 * Opens other apps for maps, dialing, email and contact picking. The three direct launchers build
 * a URI from the argument and start the intent only if some activity resolves it, so nothing
 * happens when no app can handle it. Contact picking goes through IntentDispatcher. When the
 * picked contact comes back, EmailTask reads its email address off the main thread and resolves
 * the caller's deferred.
 */
package com.jalriro.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class IntentLauncher {
	private static final String TAG = "IntentLauncher";

	public static void launchMap(Context context, String address) {
		String mapsAddress = null;
		try {
			// URL-encoding fits the free-text address into the geo query, for example turning
			// spaces into '+'.
			mapsAddress = URLEncoder.encode(address, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			Log.e(TAG, "Launching map couldn't encode address", e);
		}
		Uri geoIntentUri = Uri.parse("geo:0,0?q=" + mapsAddress);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoIntentUri);
		if(mapIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(mapIntent);
		}
	}

	public static void launchPhone(Context context, String number) {
		Uri numberUri = Uri.parse("tel:" + number);
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, numberUri);
		if(dialIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(dialIntent);
		}
	}

	public static void launchEmail(Context context, String address) {
		// The address is concatenated without encoding, so it must already be valid inside a
		// mailto URI.
		Uri emailUri = Uri.parse("mailto:" + address);
		Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);
		if(intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}

	public static void launchContactSelection(Activity activity, Deferred<String> deferred) {
		@SuppressWarnings("InlinedApi")
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The email item type narrows the pick to email entries, whose returned URI the task then
		// queries for the address column.
		intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
		// When no activity can handle the pick, nothing is launched and the deferred is never
		// resolved.
		if(resolveInfos.size() > 0) {
			IntentDispatcher.startActivityForResult(activity, intent).done(result -> {
				ContentResolver cr = activity.getContentResolver();
				// The query runs in a task because a content resolver query can block; the result
				// reaches the deferred from onPostExecute.
				new EmailTask(result, cr, deferred).execute();
			});
		}
	}

	/**
	 * Resolves with null when the result has no contact URI or the query returns no cursor or no
	 * rows; otherwise it resolves with the first row's email. onPostExecute resolves on the main
	 * thread.
	 */
	private static class EmailTask extends AsyncTask<Void, Void, String> {
		@NonNull
		final Intent data;
		@NonNull
		final ContentResolver contentResolver;
		@NonNull
		final Deferred<String> deferred;

		EmailTask(@NonNull Intent data, @NonNull ContentResolver contentResolver, @NonNull Deferred<String> deferred) {
			this.data = data;
			this.contentResolver = contentResolver;
			this.deferred = deferred;
		}

		@Override
		protected String doInBackground(Void... voids) {
			Uri contactUri = data.getData();
			if(contactUri == null) return null;
			String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA};
			// Only the address column is projected; the first row supplies the result, and the
			// cursor is closed on each path that opened one.
			Cursor cursor = contentResolver.query(contactUri, projection, null, null, null);
			if(cursor == null) return null;
			if(!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			@SuppressWarnings("InlinedApi")
			int colIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			String email = cursor.getString(colIdx);
			cursor.close();
			return email;
		}

		@Override
		protected void onPostExecute(@Nullable String email) {
			deferred.resolve(email);
		}
	}
}
