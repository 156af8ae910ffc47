/*
 * Builds a settings screen that shows the app version, build details, user account details and
 * disk usage, and lets the user clear the app cache. The outer page receives data from the script
 * side and moves each update onto the UI thread. There the inner fragment stores the data and
 * redraws only if its views already exist. onCreateView redraws again from the stored data, so
 * updates may arrive before or after the view is built. Disk figures are computed on background
 * AsyncTasks, whose results come back through Deferred callbacks that set label text, and the
 * sync-queue total also decides whether the clear-cache button is enabled.
 */
package com.jalriro.page;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.Deferred;
import com.jalriro.util.FileSize;
import com.jalriro.util.IO;
import com.jalriro.util.viewholder.ViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutPage extends BasePage {

    /**
     * The fragment is created once with the page and linked back in the constructor, so click
     * handlers and later updates always reach this same instance.
     */
    private final SettingsAboutPageFragment fragment = new SettingsAboutPageFragment();

    public AboutPage() {
        this.fragment.setParent(this);
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    /**
     * Stores and draws on the UI thread; it may be called before the fragment view exists, in
     * which case the data is kept and shown once onCreateView runs.
     */
    public void setSoftwareVersionInformation(final JSONObject softwareVersionInfoObj){
        EventLoop.runOnUiThread(() -> fragment.setSoftwareVersionInformation(softwareVersionInfoObj));
    }

    public void setUserInformation(final JSONObject userInfoObj) {
        EventLoop.runOnUiThread(() -> fragment.setUserInformation(userInfoObj));
    }

    /**
     * Sums the on-disk size of every queued item whose URI uses the file scheme, and other schemes
     * add nothing. For example, two file URIs of 1000 and 2000 bytes plus one http URI give 3000
     * bytes.
     */
    public void setQueueInformation(final JSONArray obj) {

        EventLoop.runOnUiThread(() -> {
            fragment.disk_space_sync_queue.withView(sync_queue -> {

                long total_size_queue = 0;

                for (int i = 0; i < obj.length(); ++i) {

                    URI uri = URI.create(JsEnv.nonNullString(obj, i));
                    // The scheme comparison is exact and case-sensitive, so only lowercase "file"
                    // counts. File.length reports 0 for a missing file, so entries that no longer
                    // exist add nothing to the sum.
                    if (uri.getScheme().equals("file")) {
                        total_size_queue += new File(uri.getPath()).length();
                    }
                }

                sync_queue.setText(FileSize.humanReadableByteCount(total_size_queue));

                // Copied into an effectively final local because the lambda below cannot capture
                // the mutable accumulator.
                long finalTotal_size_queue = total_size_queue;

                fragment.clear_cache.withView(clear_cache -> {
                    // Clearing the cache is allowed only when the queued byte total is zero; a
                    // queue holding only non-file URIs also counts as zero.
                    clear_cache.setEnabled(finalTotal_size_queue == 0);
                });
            });
        });
    }

    public static class SettingsAboutPageFragment extends BaseFragment {

        private TextView server_url_text_view;
        private TextView build_time_text_view;

        private TextView type_text_view;

        private TextView package_version_text_view;

        private TextView revision_text_view;

        private TextView email_text_view;
        private TextView org_text_view;

        /**
         * Last user object received, kept so updateUserInformation can draw it once the views
         * exist.
         */
        private JSONObject user_info;

        /**
         * Last version object received, kept for the same reason as user_info.
         */
        private JSONObject spec_svi;

        private AboutPage parent = null;

        /**
         * These holders let the page's setQueueInformation reach views that are only assigned
         * inside onCreateView.
         */
        private ViewHolder<Button> clear_cache = new ViewHolder<>();

        private ViewHolder<EnTextView> disk_space_sync_queue = new ViewHolder<>();

        @SuppressWarnings("ConstantConditions")
        @NonNull
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            Context context = getContext();
            final ScrollView root_view =
                    (ScrollView) inflater.inflate(R.layout.page_about, container, false);

            // One listener serves all five buttons; each button's ClickTag carries the action name
            // that tells the parent page which button was pressed.
            final ClickTag.ClickTagWrapper clickTagWrapper = new ClickTag.ClickTagWrapper(parent);

            Button showLicenses = root_view.findViewById(R.id.page_settings_show_licenses_button);
            showLicenses.setTag(new ClickTag("settings-show-licenses", null));
            showLicenses.setOnClickListener(clickTagWrapper);

            Button knowledgeBase = root_view.findViewById(R.id.page_settings_knowledge_base_button);
            knowledgeBase.setTag(new ClickTag("settings-knowledge-base", null));
            knowledgeBase.setOnClickListener(clickTagWrapper);

            Button contactUs = root_view.findViewById(R.id.page_settings_contact_us_button);
            contactUs.setTag(new ClickTag("settings-contact-us", null));
            contactUs.setOnClickListener(clickTagWrapper);

            Button recoveryMode = root_view.findViewById(R.id.page_settings_recovery_mode_button);
            recoveryMode.setTag(new ClickTag("settings-recovery-mode", null));
            recoveryMode.setOnClickListener(clickTagWrapper);

            Button checkConnection = root_view.findViewById(R.id.page_settings_connection_check_button);
            checkConnection.setTag(new ClickTag("settings-check-connection", null));
            checkConnection.setOnClickListener(clickTagWrapper);

            package_version_text_view = root_view.findViewById(R.id.page_settings_svi_package_version_text);

            type_text_view = root_view.findViewById(R.id.page_settings_svi_type_text);
            revision_text_view = root_view.findViewById(R.id.page_settings_svi_revision_text);
            build_time_text_view = root_view.findViewById(R.id.page_settings_svi_build_time_text);
            server_url_text_view = root_view.findViewById(R.id.page_settings_svi_server_url_text);
            PackageManager manager = getActivity().getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                // Locale.US keeps the revision digits in ASCII whatever the device language; for
                // example, versionName "2.1" with versionCode 40 shows "2.1 r40".
                package_version_text_view.setText(String.format(Locale.US, "%s r%d", info.versionName, info.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                package_version_text_view.setText(R.string.unkown_error_occured);
            }

            final EnTextView cache_size = root_view.findViewById(R.id.page_settings_disk_space_cache);

            final EnTextView disk_space_total = root_view.findViewById(R.id.page_settings_disk_space_total);

            disk_space_sync_queue.setView(root_view.findViewById(R.id.page_settings_disk_space_sync));

            clear_cache.setView(root_view.findViewById(R.id.page_settings_clear_cache));

            // Cache deletion runs off the UI thread. The label is reset only when the task reports
            // a non-null result, and DeleteCache sends a result only on success.
            clear_cache.getView().setOnClickListener(v -> {

                Deferred<String> deleteDeferred = new Deferred<>();

                deleteDeferred.done(result -> {
                    if (result != null) {
                        cache_size.setText(result);
                    }
                });

                new DeleteCache(deleteDeferred, context).execute();
            });

            //Data for the cache size
            Deferred<String> cacheSizeDeferred = new Deferred<>();

            cacheSizeDeferred.done(cache_size::setText);

            //generate the size of the cache
            new GetCacheSize(cacheSizeDeferred, getActivity().getCacheDir().getPath()).execute();

            //Data for the free space
            Deferred<String> freeSpaceDeferred = new Deferred<>();

            freeSpaceDeferred.done(disk_space_total::setText);

            //Compute the free space
            new GetFreeSpace(freeSpaceDeferred).execute();

            // Called here as well as from the setter because the data may have arrived before
            // these views existed; the guard inside makes both orders work.
            updateSoftwareVersionInformation();

            email_text_view = root_view.findViewById(R.id.page_settings_svi_email_text);
            org_text_view = root_view.findViewById(R.id.page_settings_svi_org_text);

            // Runs after the email and organization views are found, since updateUserInformation
            // returns early while email_text_view is still null.
            updateUserInformation();

            return root_view;
        }

        public void setParent(AboutPage parent) {
            this.parent = parent;
        }

        public void setUserInformation(final JSONObject userInfoObj) {

            user_info = userInfoObj;

            updateUserInformation();
        }

        public void updateUserInformation(){
            // Only email_text_view is checked; org_text_view is found right after it in
            // onCreateView, so both are set by the time this passes.
            if(email_text_view == null || user_info == null){
                return;
            }

            email_text_view.setText(JsEnv.nonNullString(user_info, "email"));
            org_text_view.setText(JsEnv.nonNullString(user_info, "organization"));
        }

        public void setSoftwareVersionInformation(final JSONObject softwareVersionInfoObj) {

            spec_svi = softwareVersionInfoObj;

            updateSoftwareVersionInformation();
        }

        private void updateSoftwareVersionInformation() {
            // Does nothing until all four views are bound and version data has arrived.
            if (type_text_view == null || revision_text_view == null || build_time_text_view == null || server_url_text_view == null || spec_svi == null) {
                return;
            }

            final String build_type = JsEnv.nonNullString(spec_svi, "JALRIRO_BUILD");
            final String revision = JsEnv.nonNullString(spec_svi, "JALRIRO_GIT_DESCRIBE");
            final String build_time = JsEnv.nonNullString(spec_svi, "JALRIRO_TIMESTAMP");
            final String server_url = JsEnv.nonNullString(spec_svi, "JALRIRO_SERVER");

            // All-or-nothing: if any of the four values is null, none of the labels change, so the
            // screen never shows a partial set.
            if (build_type == null || revision == null || build_time == null || server_url == null) {
                return;
            }

            type_text_view.setText(build_type);
            revision_text_view.setText(revision);
            build_time_text_view.setText(build_time);
            server_url_text_view.setText(server_url);
        }

        /**
         * Reports the available space on the partition holding Environment.getDataDirectory(),
         * formatted for display.
         */
        static class GetFreeSpace extends AsyncTask<String, Integer, String> {

            Deferred<String> deferred;

            GetFreeSpace(@NonNull Deferred<String> deferred) {
                this.deferred = deferred;
            }

            @Override
            protected String doInBackground(String... params) {

                StatFs info = new StatFs(Environment.getDataDirectory().getAbsolutePath());
                // Block size is widened to long before multiplying so large partitions do not
                // overflow int. For example, 4096-byte blocks times 1,000,000 available blocks
                // give 4,096,000,000 bytes, which is above the int maximum.
                return FileSize.humanReadableByteCount((long) info.getBlockSize() * info.getAvailableBlocks());
            }

            @Override
            protected void onPostExecute(String s) {
                // onPostExecute runs on the UI thread, so the Deferred callback may set label text
                // directly.
                deferred.resolve(s);
            }
        }

        /**
         * Deletes the whole app cache directory in the background and reports a zero-size label on
         * success.
         */
        static class DeleteCache extends AsyncTask<String, Integer, Boolean> {

            File cacheDir;

            Deferred<String> deferred;

            DeleteCache(@NonNull Deferred<String> deferred, Context context) {
                cacheDir = context.getCacheDir();
                this.deferred = deferred;
            }

            @Override
            protected Boolean doInBackground(String... params) {

                return IO.deleteDir(cacheDir);
            }

            @Override
            protected void onPostExecute(final Boolean success) {

                // On failure the deferred is never resolved, so the cache label keeps its previous
                // size.
                if (success) {
                    deferred.resolve(FileSize.humanReadableByteCount(0));
                }
            }
        }


        /**
         * Measures the total size of everything under the given cache path in the background and
         * hands the formatted figure to the deferred.
         */
        static class GetCacheSize extends AsyncTask<String, Integer, String> {

            String pathToCacheDir;

            Deferred<String> deferred;

            GetCacheSize(@NonNull Deferred<String> deferred, String pathToCacheDir) {
                this.deferred = deferred;
                this.pathToCacheDir = pathToCacheDir;
            }

            @Override
            protected String doInBackground(String... params) {

                final long cacheSize = IO.getFileSizeRecursively(new File(pathToCacheDir));
                return FileSize.humanReadableByteCount(cacheSize);
            }

            @Override
            protected void onPostExecute(String s) {
                deferred.resolve(s);
            }
        }
    }

    /**
     * Writes 1280 chunks of 8192 random bytes, 10,485,760 bytes in all, to a new temporary .txt
     * file and returns its file URI string. It returns null if the file cannot be created or
     * written. The stream is closed in finally even when a write fails.
     */
    public static String createFile(){
        File tempFile;
        try {
            tempFile = File.createTempFile("temp-", ".txt");
        } catch (IOException e) {
            Log.e("AboutPage", "could not create temp file", e);
            return null;
        }
        try {
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            try {
                for(int i = 0; i < 1280; ++i) { // 10 megs
                    byte[] data = new byte[8192]; // 8kb
                    new Random().nextBytes(data);
                    outputStream.write(data);
                }
                return Uri.fromFile(tempFile).toString();
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e("AboutPage", "Couldn't open FOS", e);
            return null;
        }
    }
}
