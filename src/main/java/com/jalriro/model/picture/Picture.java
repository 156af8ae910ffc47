/*
 * Turns a picture or video description into a decoded, subsampled and rotated bitmap, delivered
 * through a WithBitmap callback. Constructors resolve an id, a download uri, an optional local
 * file path and a cache prefix. getBitmap first looks up Memcache under a key built from prefix,
 * id or uri, sampler key and rotation. On a miss it extracts a video frame, decodes the local
 * file, or downloads into a cache file and decodes that. File work runs under the shared
 * PathLocker, and each decoded bitmap goes into Memcache, whose returned reference reaches the
 * callback.
 */
package com.jalriro.model.picture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.jalriro.Jalriro;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.jsenv.NetworkClient;
import com.jalriro.model.picture.bitmap.DimensionedBitmap;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.model.picture.sample.SampleSizeComputer;
import com.jalriro.util.Deferred;
import com.jalriro.util.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;

import okhttp3.Request;

import org.json.JSONObject;

public class Picture {
    private static final String TAG = "Picture";
    /**
     * Maximum download attempts per getBitmap call; download makes a single attempt.
     */
    private final static int RETRY = 5;

    private static final String PICTURE_PREFIX = "fullpicture";
    private static final String VIDEO_PREFIX = "video";
    private static final String SUFFIX = ".jpg";

    public static ExecutorService threadpool = Jalriro.createThreadPool();

    /**
     * Static so every Picture instance locks on the same per-path table, serializing decode and
     * download of one file across instances.
     */
    private static PathLocker path_locker = new PathLocker();

    // The id of the picture
    private final String id;
    // The full uri of the picture
    private final URI uri;
    // The local path of the picture (optionnal)
    private final String local_path;

    // The json object
    private final JSONObject json;

    // The prefix of the cache file name and memory cache key
    private final String prefix;

    // Whether this picture is a video frame
    private final boolean is_video;


    // The MipMap subsample divise by this base
    public static final int SUBSAMPLE_BASE = 2;

    // The MipMap max subsample exponent
    public static final int SUBSAMPLE_MAX_EXPONENT = 5;


    /**
     * Returns what writeToFile yields, which callers use as the written file's path. Returns null
     * when there is no network client or the request throws an IOException.
     */
    public static String downloadFile(String url, File file) {
        NetworkClient client = NetworkClient.getClient();

        if (client == null) {
            return null;
        }

        try {
            return client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build()).writeToFile(file);
        } catch (IOException e) {
            Log.e(TAG, "network error " + url, e);
            return null;
        }
    }

    /**
     * Returns a DimensionedBitmap holding the original width and height. Returns null when the
     * file is missing or decoding or postProcess fails. Other IOExceptions and OutOfMemoryError
     * propagate to the PathLocker block.
     */
    private static DimensionedBitmap getBitmapFromPath(JSONObject json, String path, SampleSizeComputer sampleSizeComputer, int rotation) throws IOException, OutOfMemoryError {
        // Get the picture orientation
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation += 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation += 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation += 270;
                break;
        }

        // Example: a requested 270 with ORIENTATION_ROTATE_180 gives 450, then (450 + 360) % 360 =
        // 90; a requested -90 on a normal image gives 270.
        rotation = (rotation + 360) % 360;

        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int width, height;

        try {
            // Both passes read the same descriptor: the first fills only outWidth and outHeight,
            // which compute uses to choose inSampleSize for the real decode.
            try (FileInputStream fileInputStream = new FileInputStream(path)) {
                // First step: Decode only the bounds to get the original dimensions
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options);
                // Saved before subsampling so the result reports the full-size dimensions.
                width = options.outWidth;
                height = options.outHeight;

                // Second step: Decode the picture with the appropriate sub sample size
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSizeComputer.compute(json, options);
                bitmap = BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found:" + path, e);
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        // postProcess receives the combined rotation; a null result counts as a failed decode.
        bitmap = sampleSizeComputer.postProcess(json, bitmap, rotation);
        if (bitmap == null) {
            return null;
        }

        return new DimensionedBitmap(bitmap, width, height);
    }

    /**
     * Eviction runs on an AsyncTask background thread, so the decrements in entryRemoved happen
     * off the caller's thread.
     */
    public static void lowMemory() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Memcache.evictAll();
                return null;
            }
        }.execute();
    }

    public Picture(JSONObject _json) {
        this(_json, false);
    }

    /**
     * Prefers full_uri for downloading. A file-scheme local_uri supplies local_path, and local_uri
     * becomes the uri only when no remote one was found. With null json every field stays null, so
     * isValid is false.
     */
    public Picture(JSONObject _json, boolean is_video) {
        this.is_video = is_video;
        this.json = _json;

        if (this.json == null) {
            this.id = null;
            this.uri = null;
            this.local_path = null;
            this.prefix = null;
            Log.w(TAG,  "null picture data");
            return;
        }
        this.id = JsEnv.nullString(this.json, "id");

        this.prefix = is_video ? VIDEO_PREFIX : PICTURE_PREFIX;

        // Get the uri
        URI uri = null;
        try {
            // The uri field's value is passed as the fallback when full_uri is absent.
            String uri_str = JsEnv.nonNullString(this.json, "full_uri", JsEnv.nonNullString(this.json, "uri"));
            // An empty string leaves uri null rather than building an empty URI.
            if (uri_str != null && uri_str.length() > 0) {
                uri = new URI(uri_str);
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "invalid uri", e);
        }

        // Try to use local uri if we can't find the uri for downloading it
        String local_path = null;
        try {
            if (!json.isNull("local_uri")) {
                URI local_uri = new URI(JsEnv.nonNullString(this.json, "local_uri"));
                // A local_uri with another scheme, or none, gives no local_path but can still
                // serve as uri below.
                if (local_uri.getScheme() != null && local_uri.getScheme().equals("file")) {
                    local_path = local_uri.getPath();
                }

                if (uri == null) {
                    uri = local_uri;
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "invalid local uri", e);
        }
        this.uri = uri;
        this.local_path = local_path;
    }

    /**
     * A file-scheme uri also becomes local_path; an unparsable string leaves both null, so isValid
     * is false.
     */
    public Picture(String uri) {
        this.is_video = false;
        this.id = null;
        this.json = null;
        this.prefix = PICTURE_PREFIX;

        URI _uri = null;
        try {
            _uri = new URI(uri);
        } catch (URISyntaxException e) {
            Log.e(TAG, "invalid uri", e);
        }

        String local_path = null;
        if (_uri != null && _uri.getScheme() != null && _uri.getScheme().equals("file")) {
            local_path = _uri.getPath();
        }

        this.uri = _uri;
        this.local_path = local_path;
    }

    public Picture(String prefix, String id, @Nullable String full_uri, @Nullable String uri) {
        this.is_video = false;
        this.prefix = prefix;
        this.id = id;
        this.json = null;

        // Get the uri
        URI _uri = null;
        if (full_uri != null) {
            try {
                _uri = new URI(full_uri);
            } catch (URISyntaxException e) {
                Log.e(TAG, "invalid uri", e);
            }
        }

        // Get the local uri
        URI _local_uri = null;
        if (uri != null) {
            try {
                _local_uri = new URI(uri);
            } catch (URISyntaxException e) {
                Log.e(TAG, "invalid uri", e);
            }
        }

        if (_local_uri == null) {
            _local_uri = _uri;
        }

        String local_path = null;
        if (_local_uri != null && _local_uri.getScheme() != null && _local_uri.getScheme().equals("file")) {
            local_path = _local_uri.getPath();
        }

        this.uri = _uri;
        this.local_path = local_path;
    }

    public static Picture fromJSON(JSONObject json) {
        return json == null ? null : new Picture(json);
    }

    /**
     * A video json with a frame object becomes an ordinary picture of that frame; otherwise the
     * video itself is used and getBitmap extracts a frame from it.
     */
    public static Picture fromVideo(JSONObject json) {
        JSONObject frame = json.optJSONObject("frame");
        if (frame == null) {
            return new Picture(json, true);
        } else {
            return new Picture(frame);
        }
    }

    /** Checks whether the uri is valid
     *
     * @return true iff the uri is valid
     */
    public boolean isValid() {
        return this.uri != null;
    }

    /**
     * For prefix fullpicture, id 42, sampler key k and rotation 90, the key is
     * fullpicture:42:k:rotation:90, so each sampler and rotation is cached separately.
     */
    private String getMemcacheKey(SampleSizeComputer sampleSizeComputer, int rotation) {
        String key = getKey();
        if (sampleSizeComputer != null) {
            key += ":" + sampleSizeComputer.getKey();
        }
        key += ":rotation:" + rotation;
        return key;
    }

    /** Checks whether a bitmap matching the SubSampleSize associated
     * with the computer and the rotation is already cached in memory
     *
     * @param sampleSizeComputer computer defining the requested SubSampleSize
     * @param rotation the rotation of the picture
     * @return true iff a matching bitmap is already cached in memory
     */
    public boolean isBitmapCached(SampleSizeComputer sampleSizeComputer, int rotation) {
        // isValid is checked first because getKey reads uri when id is null.
        return isValid() && Memcache.get(getMemcacheKey(sampleSizeComputer, rotation)) != null;
    }

    @SuppressLint("NewApi")
    public void getBitmap(final Context context, final SampleSizeComputer sampleSizeComputer, final int rotation, final WithBitmap withBitmap) {
        // Even with nothing to load, the callback still runs, with null.
        if (this.uri == null) {
            withBitmap.withBitmap(null);
            return;
        }

        final String key = getMemcacheKey(sampleSizeComputer, rotation);
        RefBitmap refBitmap = Memcache.get(key);
        if (refBitmap != null) {
            // A hit adds one count for the caller, matching the caller's share that Memcache.put
            // returns on a miss.
            refBitmap.increment();

            withBitmap.withBitmap(refBitmap);
            return;
        }

        // The video branch runs synchronously on the calling thread and takes no path lock.
        if (this.is_video) {
            // Video thumbnails can only be extracted from a local file
            if (local_path == null) {
                Log.e(TAG, "requested video thumbnail with non local uri: " +
                        (this.json == null ? "null" : this.json.toString()));
                withBitmap.withBitmap(null);
            } else {
                MediaMetadataRetriever media_meta_data = new MediaMetadataRetriever();

                try {
                    media_meta_data.setDataSource(local_path);
                    // Takes the first sync frame at or after time zero.
                    Bitmap fullThumb = media_meta_data.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    if (fullThumb == null) {
                        withBitmap.withBitmap(null);
                        return;
                    }
                    // Full-frame dimensions are kept before postProcess. Here and in the file
                    // decode, sampleSizeComputer is dereferenced directly, while the cache key
                    // tolerates null.
                    int width = fullThumb.getWidth(), height = fullThumb.getHeight();
                    Bitmap thumb = sampleSizeComputer.postProcess(this.json, fullThumb, rotation);

                    if (thumb == null) {
                        withBitmap.withBitmap(null);
                    } else {
                        refBitmap = Memcache.put(key, new DimensionedBitmap(thumb, width, height));
                        withBitmap.withBitmap(refBitmap);
                    }
                } catch (OutOfMemoryError e) {
                    withBitmap.onOutOfMemoryError(e);
                } finally {
                    try {
                        // Runs in finally, so the retriever is released after success, a null
                        // frame or OutOfMemoryError alike; a release failure is only logged.
                        media_meta_data.release();
                    } catch (Exception e) {
                        Log.e(TAG, "could not release retriever", e);
                    }
                }
            }
        } else {
            // First tries the known local file under its path lock. A good decode is cached and
            // returned, and an unreadable file without an id yields null. A missing file, or an
            // unreadable one with an id, falls through to the download step.
            File _file = getLocalFile(context);
            path_locker.execute(_file, withBitmap, () -> {
                if (_file.exists()) {

                    DimensionedBitmap bitmap = getBitmapFromPath(this.json, _file.getPath(), sampleSizeComputer, rotation);

                    if (bitmap != null) {
                        // Update the file's timestamp
                        _file.setLastModified(
                                Calendar.getInstance().getTimeInMillis());

                        withBitmap.withBitmap(Memcache.put(key, bitmap));
                        return;

                    } else if (this.id == null) {

                        // Corrupt file and no id to fall back on
                        Log.e(TAG, "corrupt picture file: " + _file.getPath());
                        withBitmap.withBitmap(null);
                        return;
                    }
                }

                // Could not find the picture in local, now download it
                File file = getDeterministicLocalFile(context);
                path_locker.execute(file, withBitmap, () -> {
                    // A target that already exists is decoded without downloading.
                    String path = file.exists() ? file.getPath() : null;

                    // Download the file
                    for (int i = 0; i < RETRY && path == null; ++i) {
                        if (Thread.currentThread().isInterrupted()) {
                            withBitmap.withBitmap(null);
                            return;
                        }

                        path = downloadFile(this.uri.toString(), file);
                    }
                    // Decoding needs both a returned path and an existing target file.
                    if (path != null && file.exists()) {
                        DimensionedBitmap bitmap = getBitmapFromPath(this.json, path, sampleSizeComputer, rotation);

                        if (bitmap != null) {
                            withBitmap.withBitmap(Memcache.put(key, bitmap));
                        } else {
                            Log.e(TAG, "could not decode picture: " + path);
                            // Only files under the cache directory are deleted, so a bad download
                            // is fetched again next time while a file-scheme source elsewhere is
                            // kept.
                            if (path.startsWith(context.getCacheDir().getAbsolutePath())) {
                                file.delete();
                            }

                            withBitmap.withBitmap(null);
                        }
                    } else {
                        Log.e(TAG, "could not download picture");
                        withBitmap.withBitmap(null);
                    }
                });
            });
        }
    }


    /** Downloads the picture and return
     * the path of the downloaded file.
     * The call may return immediately
     * if the picture has previously been downloaded in local.
     *
     * @param context the application context
     * @return the path of the downloaded file
     */
    public Deferred<String> download(final Context context) {
        // Resolves immediately with null when there is no uri, and with an existing local file's
        // absolute path otherwise, without decoding.
        if (this.uri == null) {
            return Deferred.pure(null);
        }

        File file = getLocalFile(context);
        if (file.exists()) {
            // Don`t put in memory now
            return Deferred.pure(file.getAbsolutePath());
        }
        file = getDeterministicLocalFile(context);

        Deferred<String> deferredContext = new Deferred<>();

        final File _file = file;

        // Makes one download attempt under the target's path lock and resolves with downloadFile's
        // result, null on failure. No WithBitmap is passed, so lock failures have no callback.
        path_locker.execute(_file, null, () -> {
            String path = downloadFile(this.uri.toString(), _file);

            deferredContext.resolve(path);
        });

        return deferredContext;
    }

    /** Gets the local file for the picture.
     *
     * Returns the local path if one is known,
     * otherwise the deterministic location of the file.
     *
     * @param context the application context
     * @return the local file
     */
    public File getLocalFile(Context context) {
        // local_path wins whenever set, whether or not the file exists; callers check exists
        // themselves.
        return local_path != null ? new File(local_path) :
                getDeterministicLocalFile(context);
    }

    /**
     * For a non-file uri the name is prefix-id.jpg, or the sha256 of the uri when id is null.
     * Example: prefix fullpicture and id 42 give fullpicture-42.jpg in the cache directory, the
     * same name on every call.
     */
    private File getDeterministicLocalFile(Context context) {
        if (isLocal()) {
            return new File(this.uri.getPath());
        }

        String path = id != null ? id : Hash.sha256(this.uri.toString());
        return new File(context.getCacheDir(), this.prefix + "-" + path + SUFFIX);
    }

    /** Checks whether the picture is on the local filesystem
     *
     * The picture is local when the uri has the "file" scheme.
     *
     * @return true iff the picture is on the local filesystem
     */
    private boolean isLocal() {
        // Requires a non-null uri that has a scheme.
        return this.uri.getScheme().equals("file");
    }

    @Nullable
    public Point getTapPoint() {
        // Both tap_x and tap_y must be present and non-null; otherwise there is no tap point.
        if (this.json == null || this.json.isNull("tap_x") || this.json.isNull("tap_y")) {
            return null;
        }

        return new Point(this.json.optInt("tap_x"), this.json.optInt("tap_y"));
    }

    private String getKey() {
        // With an id the uri is ignored, so pictures sharing prefix and id share cache entries.
        return this.prefix + ":" + (id != null ? id : uri.toString());
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Picture(");
        if (id != null) {
            builder.append("id=");
            builder.append(id);
        } else {
            builder.append("uri=");
            builder.append(uri);
        }
        builder.append(')');

        return builder.toString();
    }

}
