/*
 * Measures storage for a disk utility table: device totals and free space come from StatFs, the
 * app's own footprint from recursive directory sizes, and per-category totals for images, videos
 * and everything else in the app's files directory. Paths are taken from the current activity at
 * construction, while application info and the data and source paths are looked up lazily and
 * cached. The clear methods list matching files and delete them on an AsyncTask, then run and
 * dispose the caller's thunk. askPermission reports its outcome through a thunk in the same way.
 */
package com.jalriro.page;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.util.IO;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.Arrays;

import org.json.JSONArray;

public class DiskUtilitySimpleTablePage extends AbstractSimpleTablePage<AbstractSimpleTablePage.BaseSimpleTableFragment> {


    /**
     * askPermission casts this activity to Jalriro, so the page relies on EventLoop.getActivity
     * returning that class.
     */
    private final Activity activity;

    // We need to ask the user to let us try and read the contents of their phone!
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };



    /**
     * Directory paths are captured once from the current activity. On SDK levels before Lollipop,
     * the code cache path is the empty string, and jalriroEssentialOtherFileSize then skips it.
     */
    public DiskUtilitySimpleTablePage() {
        super(new BaseSimpleTableFragment());

        this.activity = EventLoop.getActivity();

        this.enFilesDirPath = this.activity.getFilesDir().getPath();
        this.enCacheDirPath = this.activity.getCacheDir().getPath();
        this.enLibDirPath = this.activity.getApplicationInfo().nativeLibraryDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.enCodeCacheDirPath = this.activity.getCodeCacheDir().getPath();
        } else {
            this.enCodeCacheDirPath = "";
        }
    }

    public void askPermission(@NonNull Thunk thunk) {
        ((Jalriro) this.activity).requestPermissions(requiredPermissions).done(results -> {
            // The thunk gets true when the results array has one entry per requested permission,
            // which is two. It is disposed right after it runs, so it must not be reused.
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, thunk, (results.length == requiredPermissions.length));
            EventLoop.disposeThunk(thunk);
        });
    }


    public ApplicationInfo getAppInfo() {
        // A failed lookup returns null without caching anything, so each later call tries again.
        if (this.appInfo == null) {
            try {
                this.appInfo = this.activity.getPackageManager()
                        .getPackageInfo(this.activity.getPackageName(), 0).applicationInfo;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return this.appInfo;
    }

    private ApplicationInfo appInfo;



    public String dataDirPath;

    public String getDataDirPath() {
        // Stays null, and is computed again on the next call, as long as getAppInfo fails.
        if (this.dataDirPath == null) {
            this.dataDirPath = this.getAppInfo() == null ? null : this.getAppInfo().dataDir;
        }
        return this.dataDirPath;
    }

    public String sourceDirPath;

    public String getSourceDirPath() {
        if (this.sourceDirPath == null) {
            this.sourceDirPath = this.getAppInfo() == null ? null : this.getAppInfo().sourceDir;
        }
        return this.sourceDirPath;
    }


    public long totalBytesForDevice() {
        // Size is block size times block count. For example, 4096-byte blocks times 1,000,000
        // blocks gives 4,096,000,000 bytes. Both values are held as long before multiplying, so
        // the product does not overflow int.
        StatFs inIS      = new StatFs(Environment.getDataDirectory().getPath());
        long inBlockSize = inIS.getBlockSize();
        long inBlockCount = inIS.getBlockCount();
        long outBlockSize = 0;
        long outBlockCount = 0;
        // External storage is added only when it is mounted and not emulated; otherwise its terms
        // stay zero.
        if (externalMemoryAvailable() && !Environment.isExternalStorageEmulated()) {
            StatFs outIS = new StatFs(Environment.getExternalStorageDirectory().getPath());
            outBlockSize = outIS.getBlockSize();
            outBlockCount = outIS.getBlockCount();
        }
        return (inBlockSize * inBlockCount) + (outBlockSize * outBlockCount);
    }

    public static boolean externalMemoryAvailable() {
        // A read-only mount reports a different state, so it counts as unavailable.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Each entry is parsed as a URI, and only file: URIs add their size; content: or http: entries
     * add nothing. File.length() is 0 for a file that does not exist.
     */
    public long totalBytesForSyncItems(JSONArray mediaArray) {
        long totalBytesForSync = 0L;
        int i = 0, n = mediaArray.length();

        for (; i < n; ++i) {
            String npath = JsEnv.nonNullString(mediaArray, i);
            URI nuri = URI.create(npath);
            if (nuri.getScheme().equals("file")) {
                File f = new File(nuri.getPath());
                totalBytesForSync += f.length();
            }
        }
        return totalBytesForSync;
    }

    /**
     * Sums the data directory and the installed package path. Both come from getAppInfo, so this
     * needs that lookup to succeed.
     */
    public long totalBytesForJalriroApp() {
        return IO.getFileSizeRecursively(new File(getDataDirPath()))
                + IO.getFileSizeRecursively(new File(getSourceDirPath()));
    }

    public long totalBytesForJalriroAppBundle() {
        return IO.getFileSizeRecursively(new File(getSourceDirPath()))
                + jalriroEssentialOtherFileSize();
    }

    public long totalBytesForOtherApps() {
        // Everything on the device that is neither this app's bundle nor free space. For example,
        // 64,000,000,000 total minus 100,000,000 bundle minus 20,000,000,000 free gives
        // 43,900,000,000.
        return totalBytesForDevice()
                - totalBytesForJalriroAppBundle()
                - totalBytesFree();
    }

    public long totalBytesFree() {
        StatFs inIS      = new StatFs(Environment.getDataDirectory().getPath());
        long inBlockSize = inIS.getBlockSize();
        // Counts only blocks available on the data partition; external storage is not included.
        long inBlockCount = inIS.getAvailableBlocks();
        return (inBlockSize * inBlockCount);
    }

    static final String[] IMAGE_EXTENSIONS = {"gif", "png", "bmp", "jpg", "jpeg"};
    static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp"};
    private final String enFilesDirPath;
    private final String enCacheDirPath;
    private final String enLibDirPath;
    private final String enCodeCacheDirPath;

    public static <T> T[] concat(T[] first, T[] second) {
        // Arrays.copyOf keeps the runtime element type of first and pads the array with nulls,
        // which arraycopy then overwrites. concat({a}, {b, c}) gives {a, b, c}.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public long totalBytesForJalriroPhotos() {
        File dir = new File(this.enFilesDirPath);
        // Include mode: only names ending in an image extension are counted.
        return IO.getFileSizeRecursively(dir, new SmartFileNameFilter(IMAGE_EXTENSIONS, false));
    }

    public long totalBytesForJalriroVideos() {
        File dir = new File(this.enFilesDirPath);
        return IO.getFileSizeRecursively(dir, new SmartFileNameFilter(VIDEO_EXTENSIONS, false));
    }

    public long totalBytesForJalriroOther() {
        // Jalriro cache directory, files that are neither images nor videos, Jalriro lib/ and code cache

        File enCacheDir = new File(this.enCacheDirPath);
        File fileDir = new File(this.enFilesDirPath);
        // The filter runs in exclude mode here, so names ending in any image or video extension
        // are left out of the files-directory sum.
        return  IO.getFileSizeRecursively(enCacheDir)
                + IO.getFileSizeRecursively(fileDir, new SmartFileNameFilter(concat(IMAGE_EXTENSIONS, VIDEO_EXTENSIONS), true))
                + jalriroEssentialOtherFileSize();
    }

    private long jalriroEssentialOtherFileSize() {
        return IO.getFileSizeRecursively(new File(this.enLibDirPath))
                + ((!this.enCodeCacheDirPath.isEmpty()) ? IO.getFileSizeRecursively(new File(this.enCodeCacheDirPath)) : 0L);
    }

    /**
     * Delete results are not checked, and File.delete() does not remove a non-empty directory.
     */
    public static void deleteFiles(File[] files) {
        for (File f : files) {
            f.delete();
        }
    }

    public void clearPhotos(Thunk thunk) {
        File dir = new File(this.enFilesDirPath);
        // Lists only the direct entries of the files directory, unlike the size totals, which
        // recurse.
        File[] files = dir.listFiles(new SmartFileNameFilter(IMAGE_EXTENSIONS, false));

        DeleteFilesTask task = new DeleteFilesTask(thunk, this);
        task.execute(files);
    }

    public void clearVideos(Thunk thunk) {
        File dir = new File(this.enFilesDirPath);
        File[] files = dir.listFiles(new SmartFileNameFilter(VIDEO_EXTENSIONS, false));

        DeleteFilesTask task = new DeleteFilesTask(thunk, this);
        task.execute(files);
    }

    public void clearOther(Thunk thunk) {
        File fileDir = new File(this.enFilesDirPath);
        File cacheDir = new File(this.enCacheDirPath);

        // listFiles returns null when a directory is missing or unreadable, so both lists fall
        // back to empty arrays before they are joined.
        File[] files = fileDir.listFiles(new SmartFileNameFilter(concat(VIDEO_EXTENSIONS, IMAGE_EXTENSIONS), true));
        if (files == null) files = new File[0];

        // Every direct entry of the cache directory is deleted, with no name filter.
        File[] cacheFiles = cacheDir.listFiles();
        if (cacheFiles == null) cacheFiles = new File[0];

        DeleteFilesTask task = new DeleteFilesTask(thunk, this);
        task.execute(concat(files, cacheFiles));
    }

    /**
     * Deletes in doInBackground and passes the callback through as the result, so that
     * onPostExecute, on the main thread, can run and dispose it.
     */
    static class DeleteFilesTask extends AsyncTask<File, Integer, Thunk> {

        Thunk callback;
        DiskUtilitySimpleTablePage diskUtilPage;

        public DeleteFilesTask(Thunk callback, DiskUtilitySimpleTablePage diskUtilPage) {
            this.callback = callback;
            this.diskUtilPage = diskUtilPage;
        }

        @Override
        protected Thunk doInBackground(File[] files) {
            DiskUtilitySimpleTablePage.deleteFiles(files);
            return this.callback;
        }

        @Override
        protected void onPostExecute(Thunk result) {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, result);
            EventLoop.disposeThunk(result);
        }
    }

    /**
     * Matches names by suffix, case-sensitively. With the image list in include mode, a.png passes
     * and a.txt or a.PNG does not; in exclude mode the answers flip.
     */
    class SmartFileNameFilter implements FilenameFilter {

        String[] extensions;
        boolean excludeExtensions;

        public SmartFileNameFilter(String[] extensions, boolean excludeExtensions) {
            this.extensions = extensions;
            this.excludeExtensions = excludeExtensions;
        }

        @Override
        public boolean accept(File file, String name) {
            for (String e : this.extensions) {
                if (name.endsWith("." + e)) return (!this.excludeExtensions);
            }
            return this.excludeExtensions;
        }
    }

}
