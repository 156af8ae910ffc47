/*
 * Bridges a script runtime's navigation requests to Android. A subclass supplies the fragment and
 * the back and configuration handling, while this base shows dialogs, launches external intents,
 * copies pictures to permanent storage and sends events back through thunks run on EventLoop. URI
 * events wait on a Deferred until setUriHandler supplies the handler, so onUri may be called
 * before or after it. The event trigger set by setEventTrigger is reused for every trigger call,
 * whereas the thunks given to getPermanentURI and openContactsPage are run once and then disposed.
 * Dialogs are built on the UI thread and added as child fragments of the navigator fragment.
 */
package com.jalriro.navigator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.connectionclass.ConnectionClassManager;
import com.jalriro.connectionclass.ConnectionQuality;
import com.jalriro.connectionclass.DeviceBandwidthSampler;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.NetworkClient;
import com.jalriro.model.Audio;
import com.jalriro.model.picture.Picture;
import com.jalriro.navigator.dialogs.NavigatorDialog;
import com.jalriro.navigator.dialogs.NavigatorMultipleChoiceDialog;
import com.jalriro.navigator.dialogs.NavigatorMultipleSelectDialog;
import com.jalriro.navigator.dialogs.NavigatorProgressDialog;
import com.jalriro.navigator.dialogs.NavigatorSingleInputDialog;
import com.jalriro.page.internal.Trigger;
import com.jalriro.util.Deferred;
import com.jalriro.util.JalriroError;
import com.jalriro.util.IO;
import com.jalriro.util.IntentLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listening to connection-class changes lets a bandwidth change reach the script side as an
 * ordinary trigger event.
 */
public abstract class BaseNavigator implements Trigger, ConnectionClassManager.ConnectionClassStateChangeListener {
    private static final String TAG = "Navigator";

    final Jalriro activity;
    final Fragment fragment;

    /**
     * Receives every event sent through trigger. It is null until setEventTrigger runs, and a
     * later call only replaces the reference without disposing the old thunk.
     */
    private Thunk event_thunk = null;

    /**
     * Resolved at most once, by setUriHandler; callbacks queued by onUri through done run once it
     * resolves.
     */
    private Deferred<Thunk> uri_handler = new Deferred<>();

    /**
     * The progress dialog currently tracked, so showProgressDialog can replace it and
     * hideProgressDialog can dismiss it. In this class it is read and written only inside
     * UI-thread runnables.
     */
    private NavigatorProgressDialog progress_dialog = null;

    private final PicturePrefetch prefetcher;

    BaseNavigator(Jalriro activity, Fragment fragment) {
        this.activity  = activity;
        this.fragment = fragment;

        prefetcher = new PicturePrefetch(activity, this);

        // Bandwidth measurements
        ConnectionClassManager.getInstance().register(this);
        // Bandwidth is sampled only while transfers are active: the callback gets download and
        // upload counts, so 1 and 0 start sampling and 0 and 0 stop it.
        NetworkClient.registerInterceptorCallbacks((downloading, uploading) -> {
            if (downloading + uploading > 0) {
                DeviceBandwidthSampler.getInstance().startSampling();
            } else {
                DeviceBandwidthSampler.getInstance().stopSampling();
            }
        });
    }

    abstract public void onConfigurationChanged(Configuration newConfig);
    abstract public void back();

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
        // The new quality value is not forwarded; only the event name goes to the event trigger.
        trigger("connection-quality-state-change");
    }

    /**
     * Copies each top-level key of data into an Answers custom event, keeping only String,
     * Integer, Double and Long values. Booleans, nested objects and arrays fall through every
     * branch and are dropped. A key whose read throws is logged as nonfatal and skipped, and the
     * event is still sent with the other attributes.
     */
    public void fabricCustomAnswersEvent(String event, JSONObject data) {
        final CustomEvent event_data = new CustomEvent(event);
        for (Iterator iterator = data.keys(); iterator.hasNext();) {
            final String key = (String)iterator.next();
            try {
                final Object value = data.get(key);
                if (value instanceof String) {
                    event_data.putCustomAttribute(key, data.getString(key));
                } else if (value instanceof Integer) {
                    event_data.putCustomAttribute(key, data.getInt(key));
                } else if (value instanceof Double) {
                    event_data.putCustomAttribute(key, data.getDouble(key));
                } else if (value instanceof Long) {
                    event_data.putCustomAttribute(key, data.getLong(key));
                }
            } catch (JSONException ex) {
                JalriroError.nonfatal(TAG, "could not add attribute to Fabric Answers event", ex);
            }
        }
        Answers.getInstance().logCustom(event_data);
    }

    public void trigger(Object... args) {
        // Every argument is passed to the stored event thunk; within this class the first argument
        // is the event name.
        EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, event_thunk, args);
    }

    public void onUri(Uri uri) {
        // Wait until the URI event handler is ready, then fire it with parsed query args
        uri_handler.done(thunk -> {
            // The page name is the path minus its first character, so a URI with path /orders
            // gives page "orders".
            final String page = uri.getPath().substring(1); // strip leading '/'
            final JSONObject args = new JSONObject();
            try {
                // Each query pair becomes a JSON string value. A name that repeats keeps only its
                // last value, because put overwrites the earlier one.
                final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(uri.toString());
                for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                    args.put(pair.mParameter, pair.mValue);
                }
            } catch (JSONException ex) {
                // On a JSON failure the handler still runs, with whatever args were added before
                // the failure.
                Log.e(TAG, "bad query parameters: " + uri.toString(), ex);
            }
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, thunk, page, args);
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the navigator fragment, so results of intents it started reach it.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    public void exit() {
        // Brings the home screen to the front instead of finishing the activity, so the app's task
        // stays in place.
        EventLoop.runOnUiThread(() -> {
                final Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startMain);
        });
    }
    
    public void setEventTrigger(Thunk callback) {
        this.event_thunk = callback;
    }

    public void setUriHandler(Thunk thunk) {
        // resolve returns false when a handler is already set. The new thunk is then disposed, so
        // the first handler stays in effect.
        if (!uri_handler.resolve(thunk)) {
            Log.e(TAG, "uri handler already set");
            EventLoop.disposeThunk(thunk);
        }
    }
    
    /**
     * Each show method builds its dialog on the UI thread and adds it to the fragment's child
     * manager with no tag. commitAllowingStateLoss lets the commit go through even after state was
     * saved, but the dialog may then not be restored.
     */
    public void showDialog(String title, String message, JSONArray buttons) {
        activity.runOnUiThread(() -> {
            final NavigatorDialog dialog = new NavigatorDialog();
            dialog.setData(title, message, buttons);
            final FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            transaction.commitAllowingStateLoss();
        });
    }

    public void showSingleInputDialog(String title, JSONObject data, JSONArray buttons) {
        activity.runOnUiThread(() -> {
                final NavigatorSingleInputDialog dialog = new NavigatorSingleInputDialog();
                dialog.setData(title, data, buttons);
                final FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
        });
    }

    public void showMultipleChoiceDialog(String title, JSONArray choices, Thunk onChoose, JSONArray selected, String customEntry) {
        activity.runOnUiThread(() -> {
                // Clears focus from a focused EditText before the choice list opens.
                clearEditTextFocus();
                final NavigatorMultipleChoiceDialog dialog = new NavigatorMultipleChoiceDialog();
                dialog.setData(title, choices, onChoose, selected, customEntry);
                final FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
        });
    }

    public void showMultipleSelectDialog(String title, JSONArray choices, JSONArray selected, String customEntry) {
        activity.runOnUiThread(() -> {
                clearEditTextFocus();
                final NavigatorMultipleSelectDialog dialog = new NavigatorMultipleSelectDialog();
                dialog.setData(title, choices, selected, customEntry);
                final FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
        });
    }

    public void recordAudio(Thunk onStart, Thunk onStop, Thunk onSuccess) {
        activity.runOnUiThread(() -> {
                final AudioRecorderDialog dialog = new AudioRecorderDialog();
                dialog.setCallbacks(onStart, onStop, onSuccess);
                final FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();               
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
        });
    }

    public void playAudio(JSONObject audio, JSONObject options) {
        activity.runOnUiThread(() -> {
                final AudioPlayerDialog dialog = new AudioPlayerDialog();
                dialog.setData(new Audio(audio), options);
                final FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
        });
    }   

    public void showProgressDialog(String title, String message, Thunk onCancel, boolean cancellable) {
        activity.runOnUiThread(() -> {
                // A new progress dialog first dismisses any tracked one, so at most one is tracked
                // at a time.
                if (progress_dialog != null) {
                    progress_dialog.dismissAllowingStateLoss();
                    progress_dialog = null;
                }
                progress_dialog = new NavigatorProgressDialog();
                progress_dialog.setData(title, message, onCancel, cancellable);
                final FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                transaction.add(progress_dialog, null);
                transaction.commitAllowingStateLoss();
        });
    }

    public void hideProgressDialog() {
        activity.runOnUiThread(() -> {
                // Hiding when no dialog is tracked does nothing, so repeated calls are allowed.
                if (progress_dialog == null) { return; }
                progress_dialog.dismissAllowingStateLoss();
                progress_dialog = null;
        });
    }

    public void showMap(String address) {
        IntentLauncher.launchMap(fragment.getActivity(), address);
    }

    public void dialPhoneNumber(String number) {
        IntentLauncher.launchPhone(fragment.getActivity(), number);
    }

    public void showEmailDialog(String address) {
        // address is parsed as a complete URI, so callers pass the mailto: form, such as the one
        // built by showEmailDialogWithComponents.
        final Uri uri = Uri.parse(address);
        final Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(uri);
        activity.startActivity(i);
    }
    
    public void showEmailDialogWithComponents(
            String address,
            String subject,
            String body) {      
        // Subject and body are percent-encoded so spaces, & and ? cannot break the query; for
        // example, "A & B" becomes A%20%26%20B. The address is inserted unchanged.
        final String uriString = "mailto:" +
                address +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body);
        showEmailDialog(uriString);
    }
    
    public void goToAppStoreForReview() {
        // The store listing is opened by package id. If no app handles market: links, the failure
        // is only logged.
        final String appName = "com.jalriro.upinventory";
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + appName));
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to handle market link", e);
        }
    }
    
    public void openExternalURL(String url) {
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(i);
    }

    public void prefetchPictures(JSONArray pictures) {
        prefetcher.jsPrefetch(pictures);
    }
    
    public void setNetworkAccess(JSONObject config) {
        EventLoop.getNetworkAccessManager().update(config);
    }

    public void startDocumentImport() {
        // Only raises the event; the import itself is handled by whoever receives it.
        trigger("begin-document-import");
    }

    // take a picture object, download it and copy it to a permanent local file.
    // callback is provided the local permanent URI
    public void getPermanentURI(JSONObject picture_json, Thunk callback_success, Thunk callback_failure) {
        final Picture picture = new Picture(picture_json);

        final File filesDir = activity.getFilesDir();

        final Deferred.Callback success_callback = (Deferred.Callback<String>) path -> {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback_success, path);
            EventLoop.disposeThunk(callback_success);
        };

        // The failure thunk is optional; when it is null, the failure is dropped.
        final Deferred.Callback failure_callback = (Deferred.Callback<String>) s -> {
            if (callback_failure != null) {
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback_failure, s);
                EventLoop.disposeThunk(callback_failure);
            }
        };

        // The download and the copy run on Picture's shared thread pool, which keeps network and
        // file work off the calling thread.
        Picture.threadpool.submit( () -> {
            picture.download(activity).done(local_picture -> {
                // A null local path means the download failed. The same file-not-found message is
                // reported here and for copy errors.
                if (local_picture == null) {
                    failure_callback.call(activity.getResources().getString(R.string.page_camera_error_message_filenotfoundexception));
                } else {
                    try {
                        final File sourceFile = new File(local_picture);
                        // createTempFile adds a unique part between "permanent" and ".jpg".
                        // Because the file lives in the app's files dir, it outlives the cache and
                        // is kept once the copy succeeds.
                        final File tmp_dest   = File.createTempFile("permanent", ".jpg", filesDir);

                        try (final FileInputStream in = new FileInputStream(sourceFile);
                             final FileOutputStream out = new FileOutputStream(tmp_dest)) {
                            IO.copy(in, out);
                        } catch (IOException e) {
                            // The partly written temp file is deleted before rethrowing, so a
                            // failed copy leaves no file behind and the outer catch reports the
                            // failure.
                            tmp_dest.delete();
                            throw e;
                        }

                        success_callback.call(Uri.fromFile(tmp_dest).toString());
                    } catch (IOException e) {
                        Log.e(TAG, "could not copy file to permanent location", e);
                        failure_callback.call(activity.getResources().getString(R.string.page_camera_error_message_filenotfoundexception));
                    }
                }
            });
        });
    }

    /**
     * Shows the address book and fires [onContact] when a contact is selected.
     *
     * @param onContact The thunk to call.
     */
    public void openContactsPage(Thunk onContact) {
        // The Deferred resolves with the picked contact's name, which is passed to the thunk
        // before the thunk is disposed.
        IntentLauncher.launchContactSelection(this.activity, new Deferred<String>().done(name -> {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onContact, name);
            EventLoop.disposeThunk(onContact);
        }));
    }

    public void show() {
        // Puts the navigator fragment into the R.id.navigator container, replacing whatever
        // fragment was there.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.navigator, fragment);
        transaction.commitAllowingStateLoss();
    }

    private void clearEditTextFocus() {
        // Only focus on an EditText is cleared; any other focused view keeps its focus.
        View v = activity.getCurrentFocus();
        if (v instanceof EditText) {
            v.clearFocus();
        }
    }
}
