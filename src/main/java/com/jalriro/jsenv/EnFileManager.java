/*
 * Keeps downloaded files in the app cache at download_cache/<uuid>/<filename> and hands them to
 * other apps. downloadFile fetches a file on the shared picture thread pool under a per-path lock,
 * then reports the outcome to a script callback through EventLoop. viewFile and the email methods
 * wrap the same path in a FileProvider content URI and start view, send or chooser intents that
 * grant read access. The constructor creates download_cache, which makeFilePath builds inside, so
 * it must run before any other method.
 */
package com.jalriro.jsenv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.model.picture.Picture;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;
import de.jkeylockmanager.manager.exception.KeyLockManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EnFileManager {

    private final static String TAG = "EnFileManager";

    private final String AUTHORITY;
    private final File downloadDirectory;
    private final String chooserTitle;
    private final Context context;
    /**
     * Lock keyed by absolute file path. executeLocked waits up to 60 seconds for a key and then
     * throws KeyLockManagerException, so two downloads of the same path run one after the other.
     */
    private final KeyLockManager manager =
            KeyLockManagers.newLock(60, TimeUnit.SECONDS);

    public EnFileManager(Context context) {
        this.context = context;

        this.chooserTitle = context.getString(R.string.action_send_via_ellipses);

        // FileProvider.getUriForFile needs this authority and the download_cache path to match a
        // provider configuration of the app; otherwise it throws IllegalArgumentException.
        this.AUTHORITY = context.getPackageName()+".internal.fileprovider";
        this.downloadDirectory = new File(context.getCacheDir(), "download_cache");
        if (! this.downloadDirectory.exists()) {
            this.downloadDirectory.mkdir();
        }
    }

    /**
     * Builds download_cache/<uuid>/<filename> and creates the uuid directory if it is absent; the
     * file itself is not created. mkdir makes only one level, so this depends on download_cache
     * already existing. Example: uuid "a1" and filename "r.pdf" give
     * <cache>/download_cache/a1/r.pdf.
     */
    private File makeFilePath(final String uuid, final String filename) {
        File parent = new File(this.downloadDirectory, uuid);
        if (! parent.exists()) {
            parent.mkdir();
        }
        return new File(parent, filename);
    }

    public void downloadFile(
            final String url,
            final String uuid,
            final String filename,
            final Thunk callback
    ) {
        final File file = this.makeFilePath(uuid, filename);
        final EnFileManager manager = this;

        Picture.threadpool.submit(() -> {
            try {
                manager.manager.executeLocked(file.getAbsolutePath(), () -> {
                    // A file that already exists counts as success without downloading, so a
                    // second caller that waited on the same path reuses the first caller's file.
                    // Otherwise success means Picture.downloadFile returned non-null.
                    boolean result = file.exists() || (null != Picture.downloadFile(url, file));
                    EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback, result);
                    // The disposal is queued on the same single-thread executor after the
                    // invocation, so it runs after the callback.
                    EventLoop.disposeThunk(callback);
                });
            } catch (KeyLockManagerException ex) {
                // If the lock is not obtained within 60 seconds, the callback is invoked with
                // false and then disposed.
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback, false);
                EventLoop.disposeThunk(callback);
            }
        });
    }

    public boolean viewFile(final String uuid, final String filename, final String mimetype) {
        final File file = this.makeFilePath(uuid, filename);
        Uri uri = FileProvider.getUriForFile(this.context, this.AUTHORITY, file);

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces any earlier flags. The read grant lets the receiving app open the
        // content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimetype);

        PackageManager packageManager = this.context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Checking for a handler first lets the no-viewer case return false without an exception.
        // The catch below still covers a handler that goes away in between.
        if (activities.size() == 0) {
            return false;
        }

        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to handle file", e);
            return false;
        }

        return true;
    }

    public boolean shareFileViaEmail(
        final String uuid,
        final String filename,
        final String emailBody,
        final String emailSubject
    ) {
        final File file = this.makeFilePath(uuid, filename);
        return this.sendEmail(null, file, emailBody, emailSubject, false);
    }

    public boolean emailToPolicyholder(
        final String reportEmail,
        final String reportUuid,
        final String reportFilename,
        final String emailBody,
        final String emailSubject
    ) {
        final File file = this.makeFilePath(reportUuid, reportFilename);
        return this.sendEmail(reportEmail, file, emailBody, emailSubject, true);
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc822 carrying the subject, the body and the
     * file's content URI, and returns false if nothing can handle it. With replyToPolicyholder,
     * the chooser offers one copy of the intent per app that resolves mailto:, each pinned to that
     * package; otherwise it is a plain chooser. A true result means the chooser was started, not
     * that mail was sent.
     */
    private boolean sendEmail(
        final String reportEmail,
        final File file,
        final String emailBody,
        final String emailSubject,
        boolean replyToPolicyholder)
    {
        Uri uri = FileProvider.getUriForFile(this.context, this.AUTHORITY, file);
        PackageManager packageManager = this.context.getPackageManager();

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // EXTRA_EMAIL takes a String array. It is set only when a recipient is given, so
        // shareFileViaEmail leaves the recipient empty.
        if(null != reportEmail) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{reportEmail});
        }

        // This resolves the unpinned intent, so the check passes if any app accepts the
        // attachment, even when no mail app turns up below.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities.size() == 0) {
            return false;
        }

        Intent chooser;

        if (replyToPolicyholder) {
            // restrict the chooser to apps that handle mailto: links
            Intent intentRecs = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            List<ResolveInfo> activitiesRecs = packageManager.queryIntentActivities(intentRecs, PackageManager.MATCH_DEFAULT_ONLY);
            List<Intent> intentList = new ArrayList<>();

            for (ResolveInfo activity : activitiesRecs) {
                Intent targeted = new Intent(intent);
                targeted.setPackage(activity.activityInfo.packageName);
                intentList.add(targeted);
            }

            // The first pinned intent becomes the chooser's target and the rest go into
            // EXTRA_INITIAL_INTENTS. Example: if apps A and B resolve mailto:, the chooser wraps
            // the intent for A and lists B as an extra option; if none resolve it, the plain
            // chooser is used.
            if (!intentList.isEmpty()) {
                chooser = Intent.createChooser(intentList.remove(0), chooserTitle);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
            } else {
                chooser = Intent.createChooser(intent, chooserTitle);
            }
        } else {
            chooser = Intent.createChooser(intent, chooserTitle);
        }

        try {
            this.context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to handle file", e);
            return false;
        }

        return true;
    }

    /**
     * Launches Play Store activity for PDF Viewer
     */
    public void installPdfViewer() {
        // startActivity throws ActivityNotFoundException if nothing handles market: links, and
        // it is caught and logged here.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.google.android.apps.pdfviewer"));
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to handle market link", e);
        }
    }

    public void uploadFileToAzure(
            String url,
            String filepath,
            String mimetype,
            String extension,
            Thunk on_error,
            Thunk on_success
    ) {
        // Arguments go as filepath, extension, mimetype, url, then the success thunk before the
        // error thunk, which reverses this method's order. Keep both in step when changing either
        // signature.
        DollarSign.uploadToAzure(filepath, extension, mimetype, url, on_success, on_error);
    }

}
