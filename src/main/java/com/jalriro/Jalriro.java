/*
 * Main activity that hosts a JavaScript event loop and forwards platform events to its navigator.
 * onCreate requests network permissions and runs disk cleanup once both are granted. Only then
 * does it resolve event_loop with an EventLoop running two bundled scripts, and lifecycle, back,
 * result and URI handling are attached to event_loop with done. Shared files are copied into
 * private storage by DocumentImporter on a background thread and queued for the navigator. A
 * splash layer fades out only after the intro reports done and a task has been posted through
 * postSplash.
 */
package com.jalriro;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.jalriro.jsenv.ChangeStreaming;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.navigator.OldNavigator;
import com.jalriro.ui.EnIntro;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.Deferred;
import com.jalriro.util.DiskCleanup;
import com.jalriro.util.IO;
import com.jalriro.util.TicketProvider;
import com.jalriro.util.document_import.DocumentImportInternalFile;
import com.jalriro.util.document_import.DocumentImportQueue;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Jalriro extends FragmentActivity
implements ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = "Jalriro";

	/**
	 * Resolved in onCreate only after permissions are granted and disk cleanup finishes;
	 * everything that needs the navigator is attached with done instead of being called directly.
	 */
	Deferred<EventLoop> event_loop = new Deferred<>();
	/**
	 * Holds tasks passed to postSplash while the splash is still up; hideSplash runs and clears
	 * them together just before the fade starts.
	 */
	private ArrayList<Runnable> postsplash_queue = new ArrayList<Runnable>();
	/**
	 * startSplash clears this, so the splash sequence starts only on the first window focus gain
	 * and not on later ones.
	 */
	private boolean show_splash = true;
	private boolean slideroll_done = false;
	/**
	 * Set when the fade ends or is cancelled; until then setHeaderVisibility only records its
	 * value and postSplash queues its task.
	 */
	boolean zoom_done = false;
	Animator fade = null;
	int initial_header_visibility = View.GONE;
	/**
	 * When false, dispatchTouchEvent swallows every touch before any view sees it.
	 */
	public boolean allowTouchEvents = true;
	public boolean in_foreground = false;
	boolean is_destroyed = true;
	public final DocumentImportQueue document_import_queue = new DocumentImportQueue();

	/**
	 * Five core and five maximum threads over an unbounded queue, so a sixth task waits instead of
	 * being rejected; priority 3 is below Thread.NORM_PRIORITY of 5.
	 */
	public static ExecutorService createThreadPool() {
		ThreadFactory threadFactory = runnable -> {
			Thread thread = new Thread(runnable);
			thread.setPriority(3);
			return thread;
		};

		return new ThreadPoolExecutor(5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
	}

	/**
	 * Copies shared documents into the app's files directory off the UI thread. Back on the UI
	 * thread, it hands the copies to the activity's import queue and the navigator.
	 */
	static class DocumentImporter extends AsyncTask<Void, Void, ArrayList<DocumentImportInternalFile>> {
		final ArrayList<Uri> externalFiles;
		final Jalriro activity;

		/**
		 * Start copying the shared documents in a background task.
		 * Called from fetchExternalImports.
		 */
		@UiThread
		static void fetch(final Jalriro activity, final Intent intent) {
			final String action = intent.getAction();
			final String type = intent.getType();
			final Bundle extras = intent.getExtras();
			// A share without a MIME type or extras imports nothing and starts no task.
			if(type == null || extras == null) return;

			final ArrayList<Uri> external_imports = new ArrayList<>();
			// SEND carries a single Uri and SEND_MULTIPLE a list, and non-Uri entries are dropped.
			// For any other action the task still runs with an empty list and copies nothing.
			if(Intent.ACTION_SEND.equals(action)) {
				final Object stream = extras.get(Intent.EXTRA_STREAM);
				if(stream instanceof Uri) {
					external_imports.add((Uri) stream);
				}

			} else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				final Object stream = extras.get(Intent.EXTRA_STREAM);
				if(stream instanceof ArrayList) {
					for(Object o : (ArrayList) stream) {
						if(o instanceof Uri) {
							external_imports.add((Uri) o);
						}
					}
				}
			}

			new DocumentImporter(activity, external_imports).execute();
		}

		DocumentImporter(final Jalriro activity, final ArrayList<Uri> external_imports) {
			this.activity = activity;
			this.externalFiles = external_imports;
		}

		@Override
		protected ArrayList<DocumentImportInternalFile> doInBackground(Void... args) {
			final ArrayList<DocumentImportInternalFile> internalFiles = new ArrayList<>();
			final ContentResolver contentResolver = activity.getContentResolver();

			for(final Uri file : this.externalFiles) {
				String name;
				long originalSize;
				String mimeType;
				String fileExtension;

				// file: URIs are read straight from their path; every other scheme goes through
				// the content resolver for display name and size.
				if(file.getScheme().equals(ContentResolver.SCHEME_FILE)) {
					final String path = file.getPath();
					if(path == null) continue;
					try {
						// Paths are resolved canonically first, so a file reached through a link
						// into the app's own data directory is refused too.
						if(isInsideAppData(activity, new File(path))) {
							Log.e(TAG, "refusing to import application data file");
							continue;
						}
					} catch(IOException e) {
						Log.e(TAG, "could not resolve file path", e);
						continue;
					}
					name = file.getLastPathSegment();
					if(name == null) continue;
					final String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
					// A path ending in report.pdf, for example, gives the suffix ".pdf" for the
					// copy and a MIME lookup on "pdf".
					fileExtension = "." + extension;
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
					originalSize = new File(file.getPath()).length();
				} else {
					final String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
					Cursor cursor = contentResolver.query(file, projection, null, null, null);
					if (cursor == null) continue;
					// Both the name and size columns must exist and the cursor must hold a row;
					// otherwise the cursor is closed and the file is skipped.
					final int[] cols = new int[] { cursor.getColumnIndex(projection[0]), cursor.getColumnIndex(projection[1]) };
					if (cols[0] == -1 || cols[1] == -1) { cursor.close(); continue; }
					cursor.moveToFirst();
					if (cursor.isAfterLast()) { cursor.close(); continue; }
					name = cursor.getString(cols[0]);
					originalSize = cursor.getLong(cols[1]);
					mimeType = contentResolver.getType(file);
					// The copy's suffix comes from the provider's MIME type, e.g. application/pdf
					// gives ".pdf".
					fileExtension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					cursor.close();
				}

				final File destinationDirectory = activity.getFilesDir();

				try {
					// createTempFile picks a unique "permanent..." name in the files directory, so
					// two shares with the same file name never overwrite each other.
					final File permanentFile = File.createTempFile("permanent", fileExtension, destinationDirectory);
					try (FileInputStream inputStream = (FileInputStream)contentResolver.openInputStream(file);
							FileOutputStream fileOutput = new FileOutputStream(permanentFile)) {
						IO.copy(inputStream, fileOutput);
					} catch (IOException e) {
						// A partial copy is removed before rethrowing, so the outer catch only
						// logs and the file is left out of the result.
						permanentFile.delete();
						throw e;
					}
					final java.net.URI permanentUri = permanentFile.toURI();
					// Each entry keeps the copy's file: URI alongside the original display name,
					// MIME type and size as reported by the source.
					internalFiles.add(new DocumentImportInternalFile(permanentUri.toString(), name, mimeType, originalSize));
				} catch(IOException e) {
					Log.e(TAG, "could not copy file to permanent location", e);
				}
			}

			// Failed or skipped files are simply absent, so the list can be shorter than
			// externalFiles or empty.
			return internalFiles;
		}

		private static boolean isInsideAppData(final Context context, final File file) throws IOException {
			final String base = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			final String target = file.getCanonicalPath();
			// Appending the separator keeps a sibling such as /data/app.x2 from matching base
			// /data/app.x; the base itself also counts as inside.
			return target.equals(base) || target.startsWith(base + File.separator);
		}

		@Override
		protected void onPostExecute(ArrayList<DocumentImportInternalFile> internalFiles) {
			// With nothing copied, neither the queue nor the navigator is touched.
			if(internalFiles.isEmpty()) return;
			activity.document_import_queue.addAll(internalFiles);
			// The copies are queued first, so startDocumentImport finds them when the event loop
			// runs it.
			activity.event_loop.done(loop -> loop.Page_2.getNavigator().startDocumentImport());
		}
	}

	/**
	 * Runs from onCreate once the loop and its JS are ready, and again from onNewIntent for each
	 * new share.
	 */
	public void fetchExternalImports() {
		Intent intent = getIntent();
		if(intent == null) return;
		DocumentImporter.fetch(this, intent);
	}

	public static Animation fadeInAnimation() {
		final Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new LinearInterpolator());
		fadeIn.setDuration(400);
		return fadeIn;
	}

	private static Brand brand;
	public void setBrand(Brand brand) {
		Jalriro.brand = brand;
	}
	public static Brand getBrand() {
		return Jalriro.brand;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		is_destroyed = false;

		// configure joda-time's time zone provider before anything uses it.
		System.setProperty("org.joda.time.DateTimeZone.Provider", "org.joda.time.tz.UTCProvider");

		super.onCreate(savedInstanceState);

		// Crashlytics is registered even when turned off; BuildConfig.enableCrashlytics only
		// switches its core through disabled.
		Fabric.with(this,
			new Crashlytics.Builder().core(
				new CrashlyticsCore.Builder()
					.disabled(!BuildConfig.enableCrashlytics)
					.build()
			).build(),
			new Answers()
		);

		// store default virtual keyboard app in crashlytics
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			String defaultKeyboard = Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD
			);

			// The default input method's id is matched case-insensitively among the enabled ones,
			// and only its package name is recorded.
			for(InputMethodInfo info : imm.getEnabledInputMethodList()) {
				final String pkg = info.getPackageName();
				if(info.getId().equalsIgnoreCase(defaultKeyboard)) {
					Crashlytics.setString("Default Keyboard APK", pkg);
					break;
				}
			}
		}

		brand = new Brand(this);

		setContentView(R.layout.jalriro);

		final Jalriro activity = this;

		// Imports wait for both the loop and its JS, because onPostExecute calls into the
		// navigator.
		event_loop.done(loop -> loop.waitForJS().done(loop_ -> activity.fetchExternalImports()));
		handleIntentUri(getIntent());

		final Deferred<Void> cleanupDone = new Deferred<>();
		// The event loop is built only after cleanup finishes, running jalriro_build.js before
		// jalriro.js, and event_loop is then resolved with it.
		cleanupDone.done(_ignore -> activity.event_loop.resolve(EventLoop.create(activity).runAsset("jalriro_build.js").runAsset("jalriro.js")));

		final String[] permissions = {
			permission.INTERNET,
			permission.ACCESS_NETWORK_STATE,
		};

		requestPermissions(permissions).done((String[] grantedPermissions) -> {
			// Arrays.equals needs the granted array to match the request element by element in
			// order. Denying either permission therefore shows the dialog and skips cleanup, so
			// the event loop is never created.
			if (Arrays.equals(permissions, grantedPermissions)) {
				DiskCleanup.doCleanup(activity, cleanupDone);
			} else {
				new PermissionsDialog().show(activity.getSupportFragmentManager(), "PermissionsDialog");
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent in fetchExternalImports see this new intent rather than the
		// launch one.
		setIntent(intent);
		fetchExternalImports();
		handleIntentUri(intent);
	}

	/**
	 * Hands the intent's URI (a deep link, or the VIEW intent of AutoLoginBroadcastReceiver) to
	 * the navigator once the JS has run.
	 */
	private void handleIntentUri(Intent intent) {
		final Uri uri = intent == null ? null : intent.getData();
		if(uri == null) return;
		event_loop.done(loop -> loop.waitForJS().done(loop_ -> loop_.Page_2.getNavigator().onUri(uri)));
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.in_foreground = true;

		ChangeStreaming.startChangeStreams();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(this.show_splash && hasFocus) {
			startSplash();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(!allowTouchEvents) {
			// Returning true marks the event as handled, so no view receives it.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.in_foreground = false;

		// Cancelling runs the listener's end path, so a backgrounded splash is hidden and
		// zoom_done is set rather than left half faded.
		if(fade != null) fade.cancel();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView;
		if(imm != null && (focusedView = getCurrentFocus()) != null) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

		ChangeStreaming.closeChangeStreams();
	}

	@Override
	protected void onDestroy() {
		is_destroyed = true;
		this.event_loop.done(loop -> {
			// dispose of the js environment.
			loop.dispose();

			// then kill the whole process.
			android.os.Process.killProcess(android.os.Process.myPid());
		});

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		super.onLowMemory();
		// get can yield null before onCreate's chain has resolved the loop, in which case only
		// pictures are told.
		EventLoop loop = this.event_loop.get();
		if(loop != null) {
			loop.lowMemory();
		}
		Picture.lowMemory();
	}

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// instance state is deliberately not saved.
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is not called; the result goes only to the navigator.
		this.event_loop.done(loop -> loop.Page_2.getNavigator().onActivityResult(requestCode, resultCode, data));
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so the activity is not finished here and back is
		// left to the navigator.
		this.event_loop.done(loop -> loop.Page_2.getNavigator().back());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.event_loop.done(loop -> loop.Page_2.getNavigator().onConfigurationChanged(newConfig));
	}

	public void setHeaderVisibility(int visibility) {
		// Before the splash fade ends, the value is only stored; the fade's end listener applies
		// it, and only for an OldNavigator.
		if(!this.zoom_done) {
			this.initial_header_visibility = visibility;
		} else {
			View header = findViewById(R.id.navigator_header);
			if(header != null) {
				header.setVisibility(visibility);
			}
		}
	}

	private void startSplash() {
		this.show_splash = false;
		final FrameLayout layout = (FrameLayout) findViewById(R.id.splash);

		// Fades the splash layer's alpha from 1 to 0 over one second, but only once hideSplash
		// starts it.
		this.fade = ObjectAnimator.ofFloat(layout, "alpha", 1f, 0f);
		this.fade.setDuration(1000);
		this.fade.addListener(new Animator.AnimatorListener() {
			// A cancel goes through the same end steps, so the splash is hidden whether the fade
			// finishes or is cut short.
			@Override public void onAnimationCancel(Animator animation) { this.onAnimationEnd(animation); }
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationEnd(Animator animation) {
				Jalriro.this.fade = null;
				layout.setVisibility(View.GONE);

				Jalriro.this.zoom_done = true;

				Jalriro.this.event_loop.done(loop -> {
					// Only an OldNavigator gets the header visibility recorded before the fade
					// ended.
					if(loop.Page_2.getNavigator() instanceof OldNavigator) {
						setHeaderVisibility(initial_header_visibility);
					}
				});
			}
		});

		// The intro reports its end at once, so the fade must exist by then for hideSplash to
		// start it when pages are already waiting.
		EnIntro intro = new EnIntro();
		intro.play(this, this::doneSlideRoll);
	}

	public void doneSlideRoll()
	{
		this.slideroll_done = true;
		this.hideSplash();
	}

	private void hideSplash() {
		// All three must hold: a task posted, the intro done and the fade created. Whichever of
		// postSplash or doneSlideRoll comes last triggers the fade.
		if(this.postsplash_queue.isEmpty()
		|| !this.slideroll_done
		|| this.fade == null) {
			return;
		}

		for(Runnable task : this.postsplash_queue) {
			task.run();
		}
		this.postsplash_queue.clear();

		this.fade.start();
	}

	public void postSplash(Runnable task) {
		// After the fade has ended, tasks run at once on the caller's thread; before that, they
		// wait for hideSplash.
		if(this.zoom_done) {
			task.run();
		} else {
			this.postsplash_queue.add(task);
			this.hideSplash();
		}
	}

	private static void logDeviceInfo() {
		Log.i(TAG, "board: " + Build.BOARD);
		Log.i(TAG, "bootloader: " + Build.BOOTLOADER);
		Log.i(TAG, "brand: " + Build.BRAND);
		Log.i(TAG, "cpu abi: " + Build.CPU_ABI);
		Log.i(TAG, "cpu abi2: " + Build.CPU_ABI2);
		Log.i(TAG, "device: " + Build.DEVICE);
		Log.i(TAG, "display: " + Build.DISPLAY);
		Log.i(TAG, "fingerprint: " + Build.FINGERPRINT);
		Log.i(TAG, "hardware: " + Build.HARDWARE);
		Log.i(TAG, "host: " + Build.HOST);
		Log.i(TAG, "id: " + Build.ID);
		Log.i(TAG, "manufacturer: " + Build.MANUFACTURER);
		Log.i(TAG, "model: " + Build.MODEL);
		Log.i(TAG, "product: " + Build.PRODUCT);
		Log.i(TAG, "tags: " + Build.TAGS);
		Log.i(TAG, "time: " + Build.TIME);
		Log.i(TAG, "type: " + Build.TYPE);
		Log.i(TAG, "user: " + Build.USER);

		Log.i(TAG, "codename: " + Build.VERSION.CODENAME);
		Log.i(TAG, "incremental: " + Build.VERSION.INCREMENTAL);
		Log.i(TAG, "release: " + Build.VERSION.RELEASE);
		Log.i(TAG, "sdk int: " + Build.VERSION.SDK_INT);
	}

	// callback ticket used to reference permission requests
	@NonNull private final TicketProvider<Deferred<String[]>> permissionTickets = new TicketProvider<>();

	/**
	 * The immediate case hands back the caller's own array; otherwise the result holds only the
	 * granted permissions, in the order the system reports them.
	 */
	@NonNull
	public Deferred<String[]> requestPermissions(@NonNull final String[] permissions) {
		final Context context = getApplicationContext();

		// check which permissions we already have. if we have all of them we
		// don't need to bother asking for permissions. we can just resolve the
		// whole permission promise immediately.
		int have_permissions = 0;
		for(final String permission : permissions) {
			if(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
				have_permissions++;
			}
		}

		// if this is true, then we already have all the permissions we need. return a full positive result.
		if(permissions.length == have_permissions) {
			return Deferred.<String[]>pure(permissions);
		}

		// issue a ticket for this call to requestPermissions, and then ask for permissions,
		// passing this ticket. when permissions come back in onRequestPermissionsResult,
		// use the ticket to figure out which promise to resolve.
		Deferred<String[]> permission_promise = new Deferred<>();
		// The ticket number is cast to int to serve as the request code that
		// onRequestPermissionsResult receives back.
		ActivityCompat.requestPermissions(this, permissions, (int) this.permissionTickets.issue(permission_promise));
		return permission_promise;
	}

	@Override
	public void onRequestPermissionsResult(int ticket, @NonNull String[] permissions, @NonNull int[] grants) {
		List<String> granted_permissions = new ArrayList<>();
		for(int i=0; i<permissions.length; i++) {
			final String permission = permissions[i];
			if(grants[i] == PackageManager.PERMISSION_GRANTED) {
				granted_permissions.add(permission);
			}
		}

		// find and invalidate the ticket. ticket may be null if it's invalid.
		final Deferred<String[]> promise = this.permissionTickets.invalidate(ticket);
		if(promise != null) { // the ticket was still open
			promise.resolve(granted_permissions.toArray(new String[granted_permissions.size()]));
		}
	}

	/**
	 * Takes the result of requestPermissions: the permissions that were granted.
	 */
	public interface PermissionsHandler extends Deferred.Callback<String[]> {
		/**
		 * Lets a lambda or class take the granted permissions while still being usable wherever a
		 * Deferred callback is expected.
		 */
		void onPermissionsResult(@NonNull String[] permissions);

		@Override
		default void call(String[] permissions) {
			onPermissionsResult(permissions);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button, and either one finishes the
	 * activity. The positive button first opens this app's details screen in system settings.
	 */
	public static class PermissionsDialog extends DialogFragment {
		@Override
		@NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
			final PermissionsDialog dialog = this;
			final Jalriro activity = (Jalriro)this.getActivity();
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			this.setCancelable(false);
			builder
				.setTitle(R.string.permission_required)
				.setMessage(R.string.jalriro_permission_required)
				.setNegativeButton(R.string.action_no_thanks, (_ignore1, _ignore2) -> activity.finish())
				.setPositiveButton(R.string.action_goto_settings, (_ignore1, _ignore2) -> {
					Intent i = new Intent();
					i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					i.setData(uri);
					dialog.startActivity(i);
					activity.finish();
				});
			return builder.create();
		}

	}
}
