package com.jalriro.model;

import android.content.Context;
import android.util.Log;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.util.Hash;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio model with a uri that points either at a local file or at a remote source that is cached
 * under a fixed name.
 */
public class Audio {
    private static final String TAG = "Audio";
    private static final String PREFIX = "audio";

    // The id of the model
    String id;
    // The uri of the audio file
    URI uri;

    // The json object
    JSONObject json;

    public Audio(String uri) {
        this.id = null;
        this.json = null;

        try {
            this.uri = new URI(uri);
        } catch (URISyntaxException e) {
            Log.e(TAG, "invalid uri", e);
            this.uri = null;
        }
    }

    /**
     * A null json leaves id and uri null, so isValid() is false. A malformed uri also leaves uri
     * null, but id is still kept.
     */
    public Audio(JSONObject _json) {
        json = _json;
        if (json == null) {
            return;
        }

        try {
            this.id = JsEnv.nullString(json, "id");
            // local_uri takes precedence over mp3_uri, so a copy already on disk is used before
            // the remote source.
            if (!json.isNull("local_uri")) {
                this.uri = new URI(json.getString("local_uri"));
            } else if (!json.isNull("mp3_uri")) {
                this.uri = new URI(json.getString("mp3_uri"));
            } else {
                this.uri = null;
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "invalid uri", e);
        } catch (JSONException e) {
            Log.e(TAG, "invalid json", e);
        }
    }

    public URI getUri() {
        return this.uri;
    }

    /** Checks whether the uri is valid
     *
     * @return true iff the uri is valid
     */
    public boolean isValid() {
        return this.uri != null;
    }

    /** Checks whether the audio is on the local filesystem
     *
     * The audio is local when the uri has the "file" scheme.
     *
     * @return true iff the audio is on the local filesystem
     */
    public boolean isLocal() {
        // Requires a non-null uri that has a scheme, so check isValid() first. A null uri or a
        // relative uri without a scheme throws NullPointerException.
        return this.uri.getScheme().equals("file");
    }

    /** Gets the local file for the audio.
     *
     * If the uri is local, returns its path.
     * Otherwise, returns the deterministic location of the file in the cache directory.
     *
     * @param context the application context
     * @return the local file
     */
    public File getLocalFile(Context context) {
        if (isLocal()) {
            return new File(this.uri.getPath());
        }

        // The id is preferred over the uri hash, so the same model always maps to the same cache
        // file. For example, id "42" gives "audio-42", with no extension.
        String path = id != null ? id : Hash.sha256(this.uri.toString());
        return new File(context.getCacheDir(), PREFIX + "-" + path );
    }


}
