/*
 * Uploads the app's database folder and internal files to a remote recovery service, with a page
 * that shows the progress. onCreate reads a token from the launching URI and builds the views, a
 * shared State and an Uploader task, but does not start the task. The StartDialog's yes button
 * leads to the permission check, which either starts the task or asks the system, and
 * onRequestPermissionsResult then starts it or shows SettingsDialog. The background task publishes
 * Progress objects, which onProgressUpdate applies to State on the UI thread before rendering. A
 * finished task adds DoneDialog, and onDestroy cancels a running one.
 */
package com.jalriro.page.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RecoveryModePage extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @NonNull
    private static final String TAG = "RecoveryModePage";

    private static final String[] requiredPermissions = new String[] {
            Manifest.permission.INTERNET,
    };

    /**
     * Null when the launching URI has no token, and again after onDestroy.
     * requestPermissionsIfNeeded and onRequestPermissionsResult call it without a check, so they
     * rely on StartDialog being shown only when a token exists.
     */
    @Nullable
    private Uploader uploader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_recovery);

        final Ui ui = new Ui(this);
        final State state = new State(ui);

        final Intent intent = getIntent();
        // For a launch URI whose query is token=abc, token becomes abc. Without a URI or without
        // that parameter it stays null, and the page only shows an error.
        final Uri data = (intent != null ? intent.getData() : null);
        final String token = (data != null ? data.getQueryParameter("token") : null);
        if(token != null) {
            final String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            final String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis());
            // Joins the device's ANDROID_ID and the current time in milliseconds with a dash, so
            // each launch gets its own id. The id becomes the first path segment of every upload
            // URL.
            final String recovery_id = device_id +"-"+ timestamp;
            final FragmentManager manager = getSupportFragmentManager();
            // The task is only built here. execute runs later from requestPermissionsIfNeeded or
            // onRequestPermissionsResult, once every required permission is granted.
            uploader = new Uploader(this, token, state, recovery_id, new Uploader.UploadCallback() {
                @Override
                public void onDone() {
                    // The upload may finish while the page is in the background, after its state
                    // was saved.
                    manager.beginTransaction().add(new DoneDialog(), "DoneDialog").commitAllowingStateLoss();
                }
            });
            // Uploading starts only after the user confirms in this dialog. A dialog restored
            // after a rotation is showing already, so no second one is added.
            if(manager.getFragments().isEmpty()) {
                new StartDialog().show(manager, "StartDialog");
            }
        } else {
            // Without a token no uploader or dialog exists, so this message is all the page shows.
            // addFirst also refreshes the text that render reads.
            state.messages.addFirst("ERROR: Missing token");
        }

        // Draws the starting State (zero counts and an empty bar) before any progress arrives.
        state.render();
    }

    /**
     * Called from StartDialog's yes button. When nothing is denied the upload starts at once.
     * Otherwise the system request is shown, and onRequestPermissionsResult carries the flow on;
     * request code 1 is never checked afterwards.
     */
    private void requestPermissionsIfNeeded() {
        final String[] permissions = deniedPermissions();
        if(permissions.length == 0) {
            uploader.execute();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Keeps the entries of requiredPermissions not granted to the application context, in their
     * order. An empty array means the upload may start.
     */
    @NonNull
    private String[] deniedPermissions() {
        final Context context = getApplicationContext();
        final List<String> missing = new ArrayList<>();
        for (final String permission : requiredPermissions) {
            final int permission_result = ContextCompat.checkSelfPermission(context, permission);
            if(permission_result != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    @Override
    public void onRequestPermissionsResult(int request_code, @NonNull String[] permissions, @NonNull int[] grant_results) {
        super.onRequestPermissionsResult(request_code, permissions, grant_results);

        // The result arrays are ignored and the permissions are checked again directly. If any is
        // still denied, SettingsDialog offers the system settings instead.
        if(deniedPermissions().length == 0) {
            uploader.execute();
        } else {
            new SettingsDialog().show(getSupportFragmentManager(), "SettingsDialog");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the worker and makes AsyncTask skip onPostExecute. The upload
        // loops then stop at their next isCancelled check, and DoneDialog is not added for a page
        // that is gone.
        if(uploader != null) {
            uploader.cancel(true);
            uploader = null;
        }
    }

    /**
     * A confirmation the user must answer, since it cannot be cancelled. No closes the page; yes
     * moves on to the permission check.
     */
    static public class StartDialog extends DialogFragment {

        @NonNull @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            // The cast means this dialog works only when hosted by RecoveryModePage.
            final RecoveryModePage activity = (RecoveryModePage) getActivity();

            setCancelable(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.page_recovery_title)
                    .setMessage(R.string.recovery_mode_confirmation)
                    .setNegativeButton(R.string.answer_no, (dialog, id) -> activity.finish())
                    .setPositiveButton(R.string.answer_yes, (dialog, id) -> {
                            activity.requestPermissionsIfNeeded();
                    });

            return builder.create();
        }

    }

    /**
     * Shown when permissions are still denied after the system request. Its positive button opens
     * this app's details screen in system settings and closes the page; the negative one just
     * closes it.
     */
    static public class SettingsDialog extends DialogFragment {

        @NonNull @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final RecoveryModePage activity = (RecoveryModePage) getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            setCancelable(false);
            final SettingsDialog settingsDialog = this;

            builder.setTitle(R.string.page_recovery_title)
                    .setMessage(R.string.recovery_mode_permission_required)
                    .setNegativeButton(R.string.action_no_thanks, (dialog, id) -> activity.finish())
                    .setPositiveButton(R.string.action_goto_settings, (dialog, id) -> {
                        Intent intent = new Intent();
                        // This action string is the one behind
                        // Settings.ACTION_APPLICATION_DETAILS_SETTINGS. The package URI built from
                        // this app's name picks which app's details open.
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        String package_name = activity.getPackageName();
                        Uri uri = Uri.fromParts("package", package_name, null);
                        intent.setData(uri);
                        // Started through the fragment, which hands the intent to its host. The
                        // host finishes right after, leaving the settings screen in front.
                        settingsDialog.startActivity(intent);
                        activity.finish();
                    });

            return builder.create();
        }

    }

    /**
     * Added by the Uploader's callback when the task completes. Its only button opens the Jalriro
     * activity in a new task and closes this page.
     */
    static public class DoneDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            setCancelable(false);
            builder.setTitle(R.string.page_recovery_title)
                    .setMessage(R.string.page_recovery_finished)
                    .setPositiveButton(R.string.action_okay, (dialog, id) -> {
                        Intent go_back = new Intent(activity.getApplicationContext(), Jalriro.class);
                        go_back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(go_back);
                        activity.finish();
                    });

            return builder.create();
        }
    }

    /**
     * Upload progress as the page shows it. Outside onCreate it is written only by Progress
     * objects in onProgressUpdate on the UI thread, and render copies it into the views.
     */
    static class State {
        String current_file = null;
        /**
         * uploaded_size and total_size are bytes from UploadProgress and drive the bar. remaining,
         * failed and succeeded are file counts from RetryProgress.
         */
        int uploaded_size = 0;
        int total_size = 0;
        int remaining = 0;
        int failed = 0;
        int succeeded = 0;
        StringList messages = new StringList();

        @NonNull
        final Ui ui;

        State(@NonNull Ui ui) {
            this.ui = ui;
        }

        void render() {
            ui.render(this);
        }

        /**
         * A newest-first log capped at 20 lines. Only addFirst keeps that cap and refreshes cache;
         * other LinkedList methods change the list without touching either.
         */
        static class StringList extends LinkedList<String> {
            String cache = "";

            @Override
            public void addFirst(String e) {
                // With 20 entries already stored, the oldest (last) one is dropped before the new
                // one goes in front.
                if(size() >= 20) {
                    removeLast();
                }
                super.addFirst(e);

                // cache is rebuilt in full on each add, one line per entry. Adding a and then b
                // gives b, a newline, a and a newline.
                StringBuilder buffer = new StringBuilder();
                for(final String m : this) {
                    buffer.append(m).append('\n');
                }
                cache = buffer.toString();
            }
        }
    }

    /**
     * Finds the page's views once, so it has to be built after setContentView; otherwise the
     * lookups find nothing.
     */
    static class Ui {
        @NonNull
        final Context context;
        @NonNull
        final ProgressBar progress;
        @NonNull
        final TextView current_file;
        @NonNull
        final TextView remaining;
        @NonNull
        final TextView failed;
        @NonNull
        final TextView success;
        @NonNull
        final TextView messages;

        Ui(@NonNull Activity activity) {
            super();
            context = activity;
            progress = activity.findViewById(R.id.page_recovery_progress);
            current_file = activity.findViewById(R.id.page_recovery_current_file);
            remaining = activity.findViewById(R.id.page_recovery_remaining);
            failed = activity.findViewById(R.id.page_recovery_failed);
            success = activity.findViewById(R.id.page_recovery_successes);
            messages = activity.findViewById(R.id.page_recovery_messages);
        }

        /**
         * Copies every State field into the views. The bar's max is set before its progress so the
         * new value is checked against the new total. Each counter goes through its string
         * resource with one count.
         */
        void render(@NonNull final State state) {
            current_file.setText(state.current_file);
            progress.setMax(state.total_size);
            progress.setProgress(state.uploaded_size);
            remaining.setText(context.getString(R.string.page_recovery_remaining, state.remaining));
            failed.setText(context.getString(R.string.page_recovery_failed, state.failed));
            success.setText(context.getString(R.string.page_recovery_successes, state.succeeded));
            messages.setText(state.messages.cache);
        }
    }

    /**
     * Adds up file lengths as files are added, so the byte total is known once the scan ends.
     * Removing files does not lower total_file_size, so it stays the total from the scan and the
     * progress bar's max never shrinks.
     */
    static class FileList extends LinkedList<File> {
        static final int KB = 1024;
        static final int MB = 1024 * 1024;

        int total_file_size = 0;

        FileList() {
            super();
        }

        @Override
        public boolean add(File file) {
            total_file_size += file.length();
            return super.add(file);
        }

        /**
         * Whole units, rounded down. 3,500,000 bytes give 3MB, but exactly 1,048,576 bytes give
         * 1024KB, because the MB branch needs strictly more than MB. 500 bytes give 0KB.
         */
        public String humanizeFileSize() {
            if(total_file_size > MB) return (total_file_size / MB) + "MB";
            return (total_file_size / KB) +"KB";
        }
    }

    /**
     * Scans and uploads on a background thread and never touches State there. Each step becomes a
     * Progress object, and onProgressUpdate applies it on the UI thread.
     */
    static class Uploader extends AsyncTask<Void, Uploader.Progress, Void> {
        /**
         * A change to State built on the worker thread and applied later, in publish order, by
         * onProgressUpdate.
         */
        interface Progress {
            void updateState(@NonNull State state);
        }

        static class MessageProgress implements Progress {
            final String message;
            MessageProgress(@NonNull String message) {
                this.message = message;
            }
            @Override
            public void updateState(@NonNull State state) {
                state.messages.addFirst(message);
            }
        }

        static class FileProgress implements Progress {
            final File file;
            FileProgress(@NonNull File f) {
                file = f;
            }
            @Override
            public void updateState(@NonNull State state) {
                state.current_file = file.getName();
            }
        }

        static class UploadProgress implements Progress {
            final int uploaded_size;
            final int total_size;
            UploadProgress(int uploaded_size, int total_size) {
                this.uploaded_size = uploaded_size;
                this.total_size = total_size;
            }
            @Override
            public void updateState(@NonNull State state) {
                state.uploaded_size = uploaded_size;
                state.total_size = total_size;
            }
        }

        /**
         * Replaces all three counters at once. doInBackground computes remaining as files found
         * minus successes, so failed attempts do not lower it.
         */
        static class RetryProgress implements Progress {
            final int success;
            final int fail;
            final int remaining;
            RetryProgress(int success, int fail, int remaining) {
                this.success = success;
                this.fail = fail;
                this.remaining = remaining;
            }
            @Override
            public void updateState(@NonNull State state) {
                state.succeeded = success;
                state.failed = fail;
                state.remaining = remaining;
            }
        }

        final OkHttpClient client = new OkHttpClient();

        interface UploadCallback {
            void onDone();
        }

        @NonNull
        private final Resources resources;
        @NonNull
        private final File filesDir;
        @NonNull
        private final File databaseFolder;
        @NonNull
        private final UploadCallback callback;

        final String token;
        final State state;
        final String recovery_id;

        /**
         * The resources and both scan roots are read from the activity here, so the background
         * work needs no activity. The database folder is the parent of the path given for
         * EventLoop.LOCALSTORAGE_NAME.
         */
        Uploader(@NonNull FragmentActivity activity, @NonNull String token, @NonNull State state, @NonNull String recovery_id, @NonNull UploadCallback callback) {
            super();
            this.token = token;
            this.state = state;
            this.recovery_id = recovery_id;
            this.callback = callback;
            resources = activity.getResources();
            filesDir = activity.getFilesDir();
            databaseFolder = activity.getDatabasePath(EventLoop.LOCALSTORAGE_NAME).getParentFile();
        }

        @Override
        protected Void doInBackground(Void... ignore) {
            publishProgress(new MessageProgress(resources.getString(R.string.page_recovery_message_scanning)));
            final FileList to_upload = new FileList();
            // The database folder is walked first, so its files are uploaded before those under
            // filesDir.
            walk(to_upload, databaseFolder);
            walk(to_upload, filesDir);

            publishProgress(new MessageProgress(resources.getString(R.string.page_recovery_message_files_found, to_upload.size(), to_upload.humanizeFileSize())));

            int uploaded_size = 0;
            int succeeded = 0;
            int failed = 0;
            // This total counts files, not bytes. It is sent as the total header and used to work
            // out remaining.
            final int total_size = to_upload.size();
            // Keep passing over the remaining files until every one has been uploaded, or the
            // page is destroyed and cancels the task
            while(to_upload.size() > 0 && !isCancelled()) {
                Iterator<File> itr = to_upload.iterator();
                // Three files where the second fails once: pass one uploads files 1 and 3, giving
                // succeeded 2, failed 1 and remaining 1. Pass two retries file 2, giving succeeded
                // 3, failed 1 and remaining 0, and the outer loop ends.
                while (itr.hasNext() && !isCancelled()) {
                    final File file = itr.next();
                    // Both objects go into one publish, so the file name and the byte progress
                    // show up in the same render.
                    publishProgress(new FileProgress(file), new UploadProgress(uploaded_size, to_upload.total_file_size));
                    if (uploadFile(file, succeeded, total_size)) {
                        // Removing through the iterator shrinks the list the outer loop checks. A
                        // failed file stays in place for the next pass.
                        itr.remove();
                        uploaded_size += file.length();
                        succeeded += 1;
                    } else {
                        failed += 1;
                    }
                    publishProgress(new UploadProgress(uploaded_size, to_upload.total_file_size), new RetryProgress(succeeded, failed, total_size - succeeded));
                }
            }
            return null;
        }

        /**
         * Runs only for a task that was not cancelled, because AsyncTask calls onCancelled instead
         * after cancel.
         */
        @Override
        protected void onPostExecute(Void ignore) {
            callback.onDone();
        }

        /**
         * Depth-first recursion: files are collected, and any other entry is walked as a folder. A
         * null folder, or one whose listFiles returns null, adds nothing.
         */
        void walk(@NonNull FileList accumulator, File dir) {
            if(dir == null) return;

            final File[] children = dir.listFiles();
            if(children == null) return;

            for(File child : children) {
                if(child.isFile()) {
                    accumulator.add(child);
                } else {
                    walk(accumulator, child);
                }
            }
        }

        void publishError(String message, Exception e) {
            publishProgress(new MessageProgress(message));
            Log.e(TAG, message, e);
        }

        /**
         * Applies every object from one publish in order, then renders once.
         */
        @Override
        protected void onProgressUpdate(Progress... progresses) {
            for (Progress progress : progresses) {
                progress.updateState(state);
            }
            state.render();
        }

        /**
         * Makes one blocking POST with the file's bytes as the body, to a URL made of the recovery
         * id followed by the file's absolute path. The running success count and the file total go
         * along as headers. Returns true only for a successful status. Otherwise it publishes a
         * message, waits a second and returns false, so the caller tries the file again on a later
         * pass.
         */
        boolean uploadFile(File file, int succeeded, int total_files) {
            String message;
            try {
                final Request.Builder builder = new Request.Builder();
                builder.url("https://recovery.example/api/v6/recovery/" + recovery_id + file.getAbsolutePath());
                builder.header("User-Agent", System.getProperty("http.agent"));
                builder.header("Authorization", "Token token=\""+ token +"\", coverage=\"none\"");
                builder.header("X-Jalriro-Recovery-Success", Integer.toString(succeeded));
                builder.header("X-Jalriro-Recovery-Total", Integer.toString(total_files));
                builder.post(RequestBody.create(null, file));
                final Request request = builder.build();
                final Response response = client.newCall(request).execute();
                // Only the status is read after closing, and the status code and message are still
                // available on a closed response.
                response.close();
                if(response.isSuccessful()) {
                    return true;
                } else {
                    publishProgress(new MessageProgress("Error "+ response.code() +": "+ response.message()));
                }
            }
            catch(IOException e) {
                message = "IOException: " +
                        String.format(resources.getString(R.string.page_recovery_message_upload_failed), file.getName()) +
                        "; " + e.getLocalizedMessage();
                publishError(message, e);
            } catch (Exception e) {
                message = "Exception: " +
                        String.format(resources.getString(R.string.page_recovery_message_unknown_error), file.getName()) +
                        "; " + e.getLocalizedMessage();
                publishError(message, e);
            }

            // Every failure pauses a second, so a pass over failing files takes at least a second
            // per file. An interrupt from cancel(true) ends the pause early and is ignored, and
            // the loops then see isCancelled.
            try { Thread.sleep(1000); } catch(InterruptedException ignore) {}

            return false;
        }
    }

}
