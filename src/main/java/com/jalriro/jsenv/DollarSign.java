/*
 * Runs JQuery-style HTTP requests and Azure blob uploads for the JavaScript side on a shared
 * thread pool, and reports results through thunks on the event loop. ajax picks a RequestType from
 * the params' type key; that constant sets the method, URL and body on an OkHttp builder, and PUT
 * and POST share requestBody to build a multipart, raw string, form or empty body. Each instance
 * holds a User-Agent built at construction from the package version and device fields, which
 * setRevision rebuilds. Each submitted task records whether it has called back, so its finally
 * block can report an error when no other branch answered.
 */
package com.jalriro.jsenv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.jalriro.Jalriro;
import com.jalriro.en8.Thunk;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class tries to be compatible with the JQuery $.ajax interface
 */
public class DollarSign {
    /**
     * Each constant names an HTTP method matched by valueOf against the params type string, so the
     * string must match the constant name exactly, for example POST and not post; an unknown name
     * throws IllegalArgumentException, which ajax only catches as a generic exception.
     */
    static enum RequestType {
        GET {
            @Override
            void update(Request.Builder builder, JSONObject params) throws JSONException {
                builder.get();
                // GET carries data in the query string instead of a body.
                HttpUrl.Builder url_builder = HttpUrl.parse(params.getString("url")).newBuilder();

                // Only an object-valued data is spread into query parameters, one per key; a
                // string or other data value is ignored for GET.
                final Object data = params.opt("data");
                if (data instanceof JSONObject) {
                    final JSONObject data_obj = (JSONObject) data;
                    Iterator<String> keyIter = data_obj.keys();
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        url_builder.addQueryParameter(key, JsEnv.nonNullString(data_obj, key));
                    }
                }
                builder.url(url_builder.build());
            }
        },
        PUT {
            @Override
            void update(Request.Builder builder, JSONObject params) throws InvalidRequestException, JSONException {
                // PUT and POST differ only in the builder method: both take their body from
                // requestBody and their URL straight from the url string, so data never reaches
                // the query string here.
                builder.put(requestBody(params));
                builder.url(params.getString("url"));
            }
        },
        POST {
            @Override
            void update(Request.Builder builder, JSONObject params) throws InvalidRequestException, JSONException {
                builder.post(requestBody(params));
                builder.url(params.getString("url"));
            }
        },
        DELETE {
            @Override
            void update(Request.Builder builder, JSONObject params) throws JSONException {
                // DELETE sends no body and ignores data, file and multipart.
                builder.delete();
                builder.url(params.getString("url"));
            }
        };

        /**
         * Sets the method and URL on a builder that already holds the headers; a missing url key
         * throws JSONException, which ajax reports as parsererror.
         */
        abstract void update(Request.Builder builder, JSONObject params) throws InvalidRequestException, JSONException;

        /**
         * Picks the body in priority order: a non-null file key wins, then string data, then
         * object data as a URL-encoded form, and otherwise an empty body with no media type.
         */
        static RequestBody requestBody(JSONObject params) throws InvalidRequestException {
            if (!params.isNull("file")) {
                // get the file
                File file = getFile(params, "file");
                // A file key that does not resolve to an existing local file still produces a
                // request: the problem is only logged, and an empty part named empty is sent.
                if (file == null) Log.e(TAG, "file " + JsEnv.nonNullString(params, "file") + " does not exist, ignoring");

                // set the filename to pre-existing one or default to empty
                final String fileName = file == null ? "empty" : file.getName();

                // set the mediatype according to the extension in the fileName
                final MediaType mediaType;
                // The media type comes only from the file name suffix, so report.pdf is sent as
                // application/pdf, while a missing file, named empty, falls back to
                // binary/octet-stream.
                if (fileName.endsWith(".pdf")) mediaType = PDF;
                else if (fileName.endsWith(".xlsx")) mediaType = EXCEL;
                else mediaType = OCTET_STREAM;

                // create the RequestBody with the type and file
                RequestBody requestBody = file == null ? RequestBody.create(mediaType, "") : RequestBody.create(mediaType, file);

                // if we're doing normal POST
                if (!params.optBoolean("multipart", true)) return requestBody;

                // add the file to the multipart form
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                // Multipart is the default when the multipart key is absent, and only an explicit
                // false sends the raw file body. The file goes in a form part named file, with the
                // resolved name as its filename.
                multipartBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + fileName + "\""),
                        requestBody);

                // After the file part, each key of an object data becomes its own text part with
                // no media type.
                if (!params.isNull("data")) {
                    final JSONObject data = params.optJSONObject("data");
                    Iterator<String> keyIter = data.keys();
                    while (keyIter.hasNext()) {
                        // add the parts of the multipart form based on the JSON Object
                        String key = keyIter.next();
                        String value = JsEnv.nonNullString(data, key);
                        multipartBuilder.addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                                RequestBody.create(null, value));
                    }
                }

                return multipartBuilder.build();
            }

            // Without a file, data decides the body; an absent key and JSON null both count as no
            // data.
            final Object data = params.opt("data");
            if (data != null && data != JSONObject.NULL) {
                if (data instanceof String) {
                    // String data is sent unchanged, with the contentType parameter as its media
                    // type, or with none when contentType is absent.
                    return RequestBody.create(contentType(JsEnv.nullString(params, "contentType")), (String) data);
                } else if (data instanceof JSONObject) {
                    // Object data is sent URL-encoded, one field per key, with values taken
                    // through JsEnv.nonNullString.
                    FormBody.Builder bodyBuilder = new FormBody.Builder();
                    for (Iterator i = ((JSONObject) data).keys(); i.hasNext();) {
                        final String key = (String) i.next();
                        bodyBuilder.add(key, JsEnv.nonNullString((JSONObject)data, key));
                    }
                    return bodyBuilder.build();
                }
                // Any other data type, such as a number or an array, rejects the request, and ajax
                // reports it as parsererror.
                throw new InvalidRequestException("unknown data type");
            }
            // An empty body is still needed here, because OkHttp's put and post require a non-null
            // body.
            return RequestBody.create(null, "");
        }

        /**
         * Reads the file from the JSONMethod
         * @param params the params of the javascript request
         * @param key the key of the file
         * @return a file if successful and null if the file does not exist or was not set
         */
        @Nullable
        static File getFile(JSONObject params, String key) {
            String uri_string = JsEnv.nullString(params, key);
            if (uri_string == null) return null;
            Uri uri = Uri.parse(JsEnv.nonNullString(params, key));
            // Only a file-scheme URI naming an existing path returns a File; a scheme-less path
            // such as /sdcard/a.pdf or a content URI both give null.
            if (uri.getScheme() == null) return null;
            if (!uri.getScheme().equals("file")) return null;
            File f = new File(uri.getPath());
            if (!f.exists()) return null;
            return f;
        }

        /**
         * A null name maps to a null media type, which RequestBody.create takes as no
         * Content-Type; MediaType.parse also returns null for a name it cannot parse.
         */
        static MediaType contentType(String name) {
            if (name == null) return null;
            return MediaType.parse(name);
        }
    }

    /**
     * Signals params that cannot be turned into a body; ajax turns it into a parsererror callback.
     */
    static class InvalidRequestException extends Exception {
        private static final long serialVersionUID = 1L;
        public InvalidRequestException(String message){
            super(message);
        }
    }

    /**
     * Sent as the User-Agent header of every ajax request; it is not final because setRevision
     * replaces it.
     */
    String user_agent;
    /**
     * One pool shared by all instances, running both ajax and uploadToAzure tasks.
     */
    final static ExecutorService threadpool = Jalriro.createThreadPool();
    static final MediaType OCTET_STREAM = MediaType.parse("binary/octet-stream");
    static final MediaType PDF = MediaType.parse("application/pdf");
    static final MediaType EXCEL = MediaType.parse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    /**
     * Milliseconds a task sleeps before reporting a skipped request or an IOException, so those
     * callbacks arrive one second late.
     */
    static final int TIMEOUT_WAIT = 1000;
    private static final String TAG = "jsenv.DollarSign";
    private static final boolean DEBUG = false;
    final String package_version;

    /**
     * Builds the default agent in the form JalriroAndroid/<version> (Android <release>; Android
     * API Level <sdk>; <device>; <model> (<product>)), with the version falling back to unknown
     * when the package manager cannot find this package.
     */
    public DollarSign(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String version = "unknown";
        try {
            version = pm.getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        this.package_version = version;
        user_agent = String.format(Locale.getDefault(),
                "JalriroAndroid/%s (Android %s; Android API Level %d; %s; %s (%s))",
                package_version,
                android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.SDK_INT,
                android.os.Build.DEVICE,
                android.os.Build.MODEL,
                android.os.Build.PRODUCT);
    }

    /**
     * The revision is not stored, so each call replaces the previous one, and the version part
     * always comes from the constructor.
     */
    public void setRevision(String rev) {
        // Rebuilds the whole agent string with the revision after the version, for example
        // "JalriroAndroid/1.2:abc (…)".
        user_agent = String.format(Locale.getDefault(),
                "JalriroAndroid/%s:%s (Android %s; Android API Level %d; %s; %s (%s))",
                this.package_version,
                rev,
                android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.SDK_INT,
                android.os.Build.DEVICE,
                android.os.Build.MODEL,
                android.os.Build.PRODUCT);
    }

    /**
     * Basic JQuery-style AJAX function supporting GET, PUT, POST, and DELETE
     *
     * JS function signature:
     *  $.ajax(Object params, Thunk callback)
     *
     * params
     *  AJAX Keys that are understood:
     *      type (supports GET, PUT, POST, DELETE)
     *      url
     *      headers
     *      data
     *      contentType
     *      file
     *      multipart
     *
     * callback will always be called with 3 arguments:
     *  callback(Number code, String message, String body)
     * note: code will be null for all basic failures and 700 when the request is skipped.
     *       body will be null upon network failure, otherwise it will be a string.
     */
    public void ajax(final JSONObject params, final Thunk callback) {
        // The work runs off the caller's thread, and the callback later runs on the event loop
        // through EventLoop.runThunk; did_callback belongs to this one task.
        threadpool.submit(new Runnable() {
            private boolean did_callback = false;

            @Override
            public void run() {
                // A null client means no request can be made: after the one-second wait the
                // callback gets code 700 and message skipped. This return comes before the try, so
                // the finally block does not run for it.
                final NetworkClient client = NetworkClient.getClient();
                if (client == null) {
                    logError("network request skipped");
                    try {
                        Thread.sleep(TIMEOUT_WAIT);
                    } catch (InterruptedException e) {
                    }
                    doCallback(700, "skipped", null); return;
                }
                try {
                    Request.Builder builder = new Request.Builder();
                    builder.header("User-Agent", user_agent);
                    final JSONObject headers = params.optJSONObject("headers");
                    if (headers != null) {
                        final Iterator<String> keyIterator = headers.keys();
                        while (keyIterator.hasNext()) {
                            final String header_key = keyIterator.next();
                            // Each non-ASCII character in a header value becomes an underscore,
                            // because OkHttp rejects such header characters; for example café
                            // becomes caf_.
                            final String header_value = headers.getString(header_key).replaceAll("[^\\x00-\\x7F]", "_");
                            builder.header(header_key, header_value);
                        }
                    }
                    // The type defaults to GET when it is absent.
                    RequestType.valueOf(JsEnv.nonNullString(params, "type", "GET")).update(builder, params);
                    Request request = builder.build();
                    // The call runs synchronously on this pool thread, and the status code, reason
                    // message and UTF-8 body of the response are passed on unchanged.
                    NetworkClient.NetworkResponse response =  client.newCall(request);
                    String body = response.readAsUtf8();
                    doCallback(response.code(), response.message(), body);
                } catch (InvalidRequestException e) {
                    logError("invalid request", e);
                    doCallback(null, "parsererror", null);
                } catch (IOException e) {
                    // wait before reporting the timeout
                    try { Thread.sleep(TIMEOUT_WAIT); } catch (InterruptedException e2) {}
                    // Every IOException, not only a real timeout, is reported as timeout, with
                    // null code and null body, after the one-second wait.
                    doCallback(null, "timeout", null);
                } catch (JSONException e) {
                    logError("bad ajax request", e);
                    doCallback(null, "parsererror", null);
                } catch (Exception e) {
                    // Other exceptions are only logged here; the finally block then reports a null
                    // code with message error.
                    logError("unknown exception", e);
                } finally {
                    // Makes sure a task that ended without answering still calls back; after a
                    // branch that already answered, the flag stops a second call.
                    if (!did_callback) {
                        doCallback(null, "error", null);
                    }
                }
            }

            // Runs the thunk with the three arguments and then disposes it, so it must not run
            // again, which did_callback records.
            private void doCallback(Integer code, String message, String body) {
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback, code, message, body);
                EventLoop.disposeThunk(callback);
                did_callback = true;
            }

            // Both logError forms log the type and URL, with the defaults GET and no url, so that
            // a failed request can be identified.
            private void logError(String prefix) {
                Log.e("jsenv.DollarSign", prefix + ": " + JsEnv.nonNullString(params, "type", "GET") + " " + JsEnv.nonNullString(params, "url", "no url"));
            }

            private void logError(String prefix, Throwable e) {
                Log.e("jsenv.DollarSign", prefix + ": " + JsEnv.nonNullString(params, "type", "GET") + " " + JsEnv.nonNullString(params, "url", "no url"), e);
            }
        });
    }

    /**
     * Uploads a local file to the blob at blobUrl, which is built from that URI alone with no
     * separate credentials. Success calls callback with no arguments; failure calls failCallback
     * with an HTTP status, with 700 when network access is disabled, or with null.
     */
    static public void uploadToAzure(final String filePath, final String fileName, final String contentType, final String blobUrl,
                                     final Thunk callback, final Thunk failCallback) {
        threadpool.submit(new Runnable() {
            private boolean didCallback = false;

            @Override
            public void run() {
                try {
                    // Unlike ajax, a disabled network fails at once with 700 and no wait; this
                    // return still runs the finally block, where didCallback is already set.
                    if (!EventLoop.getNetworkAccessManager().isEnabled()) {
                        doFailCallback(700);
                        return;
                    }
                    URI uri = new URI(filePath);
                    URI blobUri = new URI(blobUrl);
                    HashMap<String, String> metadata = new HashMap<>();
                    metadata.put("filename", fileName);

                    CloudBlockBlob blob = new CloudBlockBlob(blobUri);
                    // Without an explicit content type, one is guessed from fileName's extension,
                    // and the guess is null for an extension the JDK does not know.
                    if (contentType == null)
                        blob.getProperties().setContentType(URLConnection.guessContentTypeFromName(fileName));
                    else
                        blob.getProperties().setContentType(contentType);
                    // The caller's name travels as blob metadata under filename, independent of
                    // the blob's own name in blobUrl.
                    blob.setMetadata(metadata);
                    blob.uploadFromFile(uri.getPath());
                    doCallback();
                } catch (URISyntaxException | IOException e) {
                    // A bad URI or a read failure gives null, while a storage service error passes
                    // its HTTP status instead.
                    doFailCallback(null);
                } catch (StorageException e1) {
                    doFailCallback(e1.getHttpStatusCode());
                } finally {
                    // Covers runtime exceptions, which no catch handles: they still reach
                    // failCallback with null before the exception ends the task.
                    if (!didCallback) {
                        doFailCallback(null);
                    }
                }
            }

            private void doCallback(){
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback);
                EventLoop.disposeThunk(callback);
                didCallback = true;
            }

            // Like doCallback, this disposes its thunk after running it and sets didCallback, so
            // the finally block adds no second call.
            private void doFailCallback(Integer error) {
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, failCallback, error);
                EventLoop.disposeThunk(failCallback);
                didCallback = true;
            }
        });
    }
}
