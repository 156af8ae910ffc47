/*
 * Connects a JavaScript layer to the Android UI. It hosts a NavigatorFragment in the activity,
 * swaps page fragments into it, shows dialogs and modals, and launches outside intents for maps,
 * phone, mail, the store and contacts. UI events travel back to JavaScript as named events through
 * trigger and the stored event thunk. Incoming uris are held on a Deferred until a uri handler is
 * set. Most public methods post their work to the UI thread and commit fragment changes with
 * commitAllowingStateLoss. Several of them use the header, syncbar and drawer, which the nested
 * fragment only creates in onCreateView.
 */
package com.jalriro.navigator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.connectionclass.ConnectionClassManager;
import com.jalriro.connectionclass.ConnectionQuality;
import com.jalriro.connectionclass.DeviceBandwidthSampler;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.jsenv.NetworkClient;
import com.jalriro.modal.BaseModal;
import com.jalriro.model.Audio;
import com.jalriro.model.picture.Picture;
import com.jalriro.navigator.dialogs.NavigatorDialog;
import com.jalriro.navigator.dialogs.NavigatorMultipleChoiceDialog;
import com.jalriro.navigator.dialogs.NavigatorMultipleSelectDialog;
import com.jalriro.navigator.dialogs.NavigatorProgressDialog;
import com.jalriro.navigator.dialogs.NavigatorSingleInputDialog;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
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
 * Acts as the Trigger that pages and widgets call to raise events, and as the listener that turns
 * connection quality changes into an event.
 */
public class Navigator implements Trigger, ConnectionClassManager.ConnectionClassStateChangeListener {

    private static final String TAG = "Navigator";

    /**
     * Receives every event sent through trigger. It stays null until setEventTrigger is called,
     * and trigger uses whatever value it holds at the moment of the call.
     */
    Thunk
        event_thunk = null;
    // Resolved once the JS side sets a uri handler; incoming uris wait until then.
    Deferred<Thunk>
        uri_handler = new Deferred<>();

    final Jalriro activity;
    /**
     * The fragment's parent link is set here, before the fragment is committed, because its
     * onCreateView reads parent.activity and its callbacks call parent.trigger.
     */
    final NavigatorFragment fragment;
    final PicturePrefetch prefetcher;

    /**
     * Holds at most one progress dialog; it is read and written only inside runOnUiThread blocks.
     */
    NavigatorProgressDialog
        progress_dialog = null;
    /**
     * Written on the calling thread by showModalController so that a hideModalController that
     * follows at once dismisses the new modal.
     */
    BaseModal
        current_modal = null;

    public Navigator(final Jalriro activity) {
        this.activity = activity;
        fragment = new NavigatorFragment();
        fragment.parent = this;
        prefetcher = new PicturePrefetch(activity, this);

        // Register for changes in connection quality. This requires running DeviceBandwidthSampler::startSampling() and stopSampling() at appropriate times.
        ConnectionClassManager.getInstance().register(this);

        // Replaces whatever occupies the R.id.navigator container; allowing state loss lets this
        // commit go through even after the activity has saved its state.
        FragmentTransaction xa = activity.getSupportFragmentManager().beginTransaction();
        xa.replace(R.id.navigator, fragment);
        xa.commitAllowingStateLoss();

        // Only sample bandwidth while network requests are being tracked.
        NetworkClient.registerInterceptorCallbacks((inflight, completed) -> {
            // Sampling runs whenever the sum is positive. For example, inflight 0 and completed 3
            // give 3, so sampling starts; only 0 and 0 stop it.
            if (inflight + completed > 0) {
                DeviceBandwidthSampler.getInstance().startSampling();
            } else {
                DeviceBandwidthSampler.getInstance().stopSampling();
            }
        });
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality quality) {
        // The quality value is dropped; only the event name reaches the JavaScript side.
        this.trigger("connection-quality-state-change");
    }

    /**
     * Copies only String, Integer, Double and Long values into the event, so booleans, nested
     * objects, arrays and JSON nulls are skipped. For example, {"a":"x","b":true,"c":2} yields
     * attributes a and c. A key that fails is reported and skipped, and the event is still logged
     * with the rest.
     */
    public void fabricCustomAnswersEvent(String event_name, JSONObject data) {
        CustomEvent event = new CustomEvent(event_name);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // The raw value chooses the typed getter, which then reads the same key again.
                Object value = data.get(key);

                if (value instanceof String) {
                    event.putCustomAttribute(key, data.getString(key));
                } else if (value instanceof Integer) {
                    event.putCustomAttribute(key, data.getInt(key));
                } else if (value instanceof Double) {
                    event.putCustomAttribute(key, data.getDouble(key));
                } else if (value instanceof Long) {
                    event.putCustomAttribute(key, data.getLong(key));
                }
            } catch (JSONException e) {
                JalriroError.nonfatal(
                    TAG, "could not add attribute to Fabric Answers event", e
                );
            }
        }
        Answers.getInstance().logCustom(event);
    }

    @Override
    public void trigger(Object... args) {
        // Every event from this class and its fragment passes through here, with the event name
        // first and any extras, such as the drawer item name, after it. Per-call callbacks
        // elsewhere use INCLUSIVE mode; events use EXCLUSIVE mode.
        EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, event_thunk, args);
    }

    public void back() {
        // A back press is offered first to the drawer, then to the current page's fragment; the
        // first one that returns true consumes it, and only when neither does does JavaScript get
        // "back".
        if(fragment.drawer != null && fragment.drawer.onBack()) {
            // do nothing
        } else if (fragment.current_page != null && fragment.current_page.getFragment().onBack()) {
            // do nothing
        } else {
            this.trigger("back");
        }
    }

    public void onUri(final Uri uri) {
        uri_handler.done(handler -> {

            // API uris begin with a single '/'
            String path = uri.getPath().substring(1);
            JSONObject query_params = new JSONObject();
            try {
                UrlQuerySanitizer queryParamsManager = new UrlQuerySanitizer(uri.toString());
                // Parameters go into one JSONObject, so a repeated name keeps only its last value;
                // after a JSONException the pairs already added are still passed on.
                for (UrlQuerySanitizer.ParameterValuePair pair : queryParamsManager.getParameterList()) {
                    query_params.put(pair.mParameter, pair.mValue);
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad query parameters: " + uri.toString(), e);
            }
            // The handler is not disposed here because the same thunk serves every uri that
            // arrives.
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, handler, path, query_params);
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment passes the result on to the current page, if there is one.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only the current page is told about the change, and only on the UI thread.
        activity.runOnUiThread(() -> {
            if (fragment.current_page != null) {
                fragment.current_page.getFragment().onConfigurationChanged(newConfig);
            }
        });
    }

    // Public API

    public void exit() {
        EventLoop.runOnUiThread(() -> {
            // Sends the user to the home screen instead of finishing the activity, so the activity
            // keeps running in the background.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(startMain);
        });
    }

    public void setEventTrigger(Thunk handler) {
        // The previous thunk is replaced but not disposed.
        event_thunk = handler;
    }

    public void setUriHandler(Thunk handler) {
        // Only the first handler is kept: a later call fails to resolve the Deferred and the
        // rejected thunk is disposed.
        boolean resolved = uri_handler.resolve(handler);
        if(!resolved) {
            Log.e(TAG, "uri handler already set");
            EventLoop.disposeThunk(handler);
        }
    }

    public void setChild(final BasePage page, final String transition, final JSONObject header, final JSONObject syncbar_traits, final Thunk callback, String stack) {
        // These crash report keys are set on the calling thread before any UI work, so a crash
        // during the page swap reports the new page.
        Crashlytics.setString("navigator_stack", stack.substring(0, stack.length() <= 1024 ? stack.length() : 1024)); // stack can be very long and is truncated to 1024 chars
        Crashlytics.setString("ui_page", page.getClass().getName());

        final boolean show_header = header != null;
        activity.runOnUiThread(() -> activity.postSplash(() -> {
            FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
            // With no previous page this stays -1, so any next orientation other than -1 is
            // requested.
            int last_orientation = -1;
            if(fragment.current_page != null) {
                BaseFragment last_fragment = fragment.current_page.getFragment();
                // The outgoing page gets the same transaction, so its own changes are committed
                // together with the incoming page.
                last_fragment.onDisappear(activity, transaction);
                last_orientation = last_fragment.getOrientation();
            }

            BaseFragment next_fragment = page.getFragment();
            next_fragment.onAppear(activity);
            int next_orientation = next_fragment.getOrientation();

            // Only request an orientation change when it differs from the previous page.
            if(next_orientation != last_orientation) {
                activity.setRequestedOrientation(next_orientation);
            }
            // valueOf throws for a name that matches no Transition constant. That happens before
            // the commit, so neither the callback nor the current_page update runs.
            Transition.valueOf(transition).perform(transaction, next_fragment);
            transaction.commitAllowingStateLoss();

            // The callback is one-shot, run once and then disposed. The commit above is only
            // scheduled, so the callback may run before the new fragment is attached.
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback);
            EventLoop.disposeThunk(callback);

            // current_page changes only after the transaction and the callback, so the page's
            // onBack and keyboard callbacks reach the new page from here on.
            fragment.current_page = page;
            
            fragment.setHeaderVisible(show_header);
            if(header != null) {
                // The title and logo are set only when a header object was given; otherwise the
                // header is just hidden.
                fragment.header.setTitle(JsEnv.nonNullString(header, "title"));
                fragment.header.setShowLogo(header.optBoolean("logo"));
            }

            if(show_header) {
                activity.setHeaderVisibility(View.VISIBLE);
            } else {
                activity.setHeaderVisibility(View.GONE);
            }


            // A null traits object hides the syncbar; otherwise a missing keyboard_hide reads as
            // false through optBoolean.
            if (syncbar_traits == null) {
                fragment.syncbar.setHidden(true);
            } else {
                fragment.syncbar.setHidden(false);
                fragment.syncbar.setKeyboardHide(syncbar_traits.optBoolean("keyboard_hide"));
            }
        }));
    }

    public void setDrawer(final JSONObject spec) {
        activity.runOnUiThread(() -> {
            // drawer exists only after the fragment's onCreateView has run.
            fragment.drawer.setSpec(spec);
        });
    }

    public void setHeaderButtons(final JSONArray data) {
        activity.runOnUiThread(() -> {
            fragment.header.setButtons(data);
        });
    }

    /**
     * Each call adds a new dialog without dismissing earlier ones, so plain dialogs can stack,
     * unlike the progress dialog.
     */
    public void showDialog(final String title, final String body, final JSONArray buttons) {
        activity.runOnUiThread(() -> {
            NavigatorDialog dialog = new NavigatorDialog();
            dialog.setData(title, body, buttons);

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(dialog, null);
            xa.commitAllowingStateLoss();
        });
    }

    public void showSingleInputDialog(final String title, final JSONObject schema, final JSONArray buttons) {
        activity.runOnUiThread(() -> {
            NavigatorSingleInputDialog dialog = new NavigatorSingleInputDialog();
            dialog.setData(title, schema, buttons);

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(dialog, null);
            xa.commitAllowingStateLoss();
        });
    }

    public void showMultipleChoiceDialog(final String title, final JSONArray options, final Thunk callback, final JSONArray defaultSelectedOptions, final String buttonText) {
        activity.runOnUiThread(() -> {
            // Focus is cleared before the choice dialog is added so the text field gives up focus
            // first.
            clearEditTextFocus();
            NavigatorMultipleChoiceDialog dialog = new NavigatorMultipleChoiceDialog();
            dialog.setData(title, options, callback, defaultSelectedOptions, buttonText);

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(dialog, null);
            xa.commitAllowingStateLoss();
        });
    }

    public void showMultipleSelectDialog(final String title, final JSONArray options, final JSONArray defaultSelectedOptions, final String buttonText) {
        activity.runOnUiThread(() -> {
            clearEditTextFocus();
            NavigatorMultipleSelectDialog dialog = new NavigatorMultipleSelectDialog();
            dialog.setData(title, options, defaultSelectedOptions, buttonText);

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(dialog, null);
            xa.commitAllowingStateLoss();
        });
    }

    /**
     * The three callbacks are handed to the dialog; this method neither runs nor disposes them.
     */
    public void recordAudio(final Thunk saved, final Thunk cancelled, final Thunk errored) {
        activity.runOnUiThread(() -> {
            AudioRecorderDialog dialog = new AudioRecorderDialog();
            dialog.setCallbacks(saved, cancelled, errored);

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(dialog, null);
            xa.commitAllowingStateLoss();
        });
    }

    public void playAudio(final JSONObject audio_record, final JSONObject options) {
        activity.runOnUiThread(() -> {
            AudioPlayerDialog dialog = new AudioPlayerDialog();
            // The JSON record is wrapped in an Audio model before the dialog receives it.
            dialog.setData(new Audio(audio_record), options);

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(dialog, null);
            xa.commitAllowingStateLoss();
        });
    }

    public void showProgressDialog(final String title, final String message, final Thunk cleanup, final boolean cancelable) {
        activity.runOnUiThread(() -> {
            // Any progress dialog already showing is dismissed, so at most one is tracked at a
            // time.
            if(progress_dialog != null) {
                progress_dialog.dismissAllowingStateLoss();
                progress_dialog = null;
            }

            progress_dialog = new NavigatorProgressDialog();
            progress_dialog.setData(title, message, cleanup, cancelable);

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(progress_dialog, null);
            xa.commitAllowingStateLoss();
        });
    }

    public void hideProgressDialog() {
        activity.runOnUiThread(() -> {
            // Hiding when nothing is showing does nothing.
            if(progress_dialog == null) {
                return;
            }

            progress_dialog.dismissAllowingStateLoss();
            progress_dialog = null;
        });
    }

    public void showModalController(final BaseModal controller) {
        // The swap happens on the calling thread, while the dismiss and add wait for the UI
        // thread; the old modal is dismissed before the new one is added.
        final BaseModal last_modal = current_modal;
        current_modal = controller;

        activity.runOnUiThread(() -> {
            if(last_modal != null) {
                last_modal.getFragment().dismissAllowingStateLoss();
            }

            FragmentTransaction xa = fragment.getChildFragmentManager().beginTransaction();
            xa.add(controller.getFragment(), null);
            xa.commitAllowingStateLoss();
        });
    }

    public void hideModalController() {
        // The modal is captured now, so the dismiss on the UI thread acts on the modal current at
        // call time. current_modal itself is left set.
        final BaseModal modal = current_modal;
        if(modal == null) {
            return;
        }

        activity.runOnUiThread(() -> modal.getFragment().dismissAllowingStateLoss());
    }

    public void showDrawer() {
        // fragment.drawer is read when the method reference is built on the calling thread, not
        // later on the UI thread.
        activity.runOnUiThread(fragment.drawer::show);
    }

    public void hideDrawer() {
        activity.runOnUiThread(fragment.drawer::hide);
    }

    public void showMap(final String address) {
        // Uses the fragment's host activity rather than the stored activity field.
        IntentLauncher.launchMap(fragment.getActivity(), address);
    }

    public void dialPhoneNumber(final String phone_number) {
        IntentLauncher.launchPhone(fragment.getActivity(), phone_number);
    }

    public void showEmailDialog(final String address) {
        // Unlike goToAppStoreForReview, this catches no ActivityNotFoundException, so that
        // exception reaches the caller.
        Uri uri = Uri.parse(address);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public void showEmailDialogWithComponents(final String to, final String subject, final String body) {
        // Only the subject and body are encoded. For example, subject "Hi there" becomes
        // "Hi%20there", while to is placed in the uri as given.
        String encodedSubject = Uri.encode(subject);
        String encodedBody = Uri.encode(body);
        showEmailDialog("mailto:"+to+"?subject="+encodedSubject+"&body="+encodedBody);
    }

    public void goToAppStoreForReview() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.jalriro.upinventory"));
        // A device with nothing to open the market scheme only gets a log entry.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity to handle market link", e);
        }
    }

    public void openExternalURL(final String url) {
        final Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(openURL);
    }

    public void prefetchPictures(final JSONArray picture_specs) {
        prefetcher.jsPrefetch(picture_specs);
    }

    public void updateSyncNotification(final JSONObject sync_state, final JSONObject db_state, final JSONObject sync_state_error) {
        activity.runOnUiThread(() -> {
            fragment.syncbar.updateUI(sync_state, db_state, sync_state_error);
        });
    }

    public void setNetworkAccess(final JSONObject data) {
        EventLoop.getNetworkAccessManager().update(data);
    }

    /**
     * Only raises an event; the JavaScript side drives the import.
     */
    public void startDocumentImport() {
        this.trigger("begin-document-import");
    }

    /**
     * Downloads the picture on the picture thread pool and copies the local file into the app's
     * files directory. success then gets a file uri string. error may be null, and then failures
     * are silent. Each thunk is disposed only on the path that runs it.
     */
    public void getPermanentURI(JSONObject picture_spec, Thunk success, Thunk error) {
        Picture picture = new Picture(picture_spec);
        File filesDir = activity.getFilesDir();

        final Deferred.Callback<String> success_callback = uri -> {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, success, uri);
            EventLoop.disposeThunk(success);
        };

        final Deferred.Callback<String> error_callback = reason -> {
            if(error != null) {
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, error, reason);
                EventLoop.disposeThunk(error);
            }
        };

        Picture.threadpool.submit(() -> {
            picture.download(activity).done(original -> {
                // A null path from the download is treated like a missing file and reported with
                // the same message as a failed copy.
                if(original == null) {
                    String reason = activity.getResources().getString(R.string.page_camera_error_message_filenotfoundexception);
                    error_callback.call(reason);
                    return;
                }

                try {
                    File old_file = new File(original);
                    // createTempFile gives a unique name such as "permanent" plus digits plus
                    // ".jpg". The file lives in the files directory and is not removed
                    // automatically.
                    File new_file = File.createTempFile("permanent", ".jpg", filesDir);

                    try (FileInputStream in = new FileInputStream(old_file);
                         FileOutputStream out = new FileOutputStream(new_file)) {
                        IO.copy(in, out);
                    } catch (IOException e) {
                        // A partial copy is deleted, then the exception is rethrown to the outer
                        // catch so that the error callback runs once.
                        new_file.delete();
                        throw e;
                    }

                    success_callback.call(Uri.fromFile(new_file).toString());
                } catch (IOException e) {
                    Log.e(TAG, "could not copy file to permanent location", e);
                    String reason = activity.getResources().getString(R.string.page_camera_error_message_filenotfoundexception);
                    error_callback.call(reason);
                }
            });
        });
    }

    public void openContactsPage(Thunk cb) {
        // The picked contact uri is passed to cb, which is then disposed.
        IntentLauncher.launchContactSelection(activity, new Deferred<String>().done(uri -> {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, cb, uri);
            EventLoop.disposeThunk(cb);
        }));
    }

    // Clears focus from a focused text field before a dialog is shown.
    private void clearEditTextFocus() {
        // Only an EditText loses focus; any other focused view keeps it.
        View current_view = activity.getCurrentFocus();
        if(current_view instanceof EditText) {
            current_view.clearFocus();
        }
    }

    /**
     * Owns the navigator layout's header, syncbar, drawer and keyboard listener and the page
     * currently shown; all four are created in onCreateView.
     */
    public static class NavigatorFragment extends Fragment {
        Syncbar syncbar;
        KeyboardListener keyboard_listener;
        Header header;
        NavigatorDrawer drawer;

        /**
         * Set by Navigator.setChild and read by back handling, keyboard changes and activity
         * results.
         */
        BasePage current_page = null;

        /**
         * Must be set before the view is created, since onCreateView reads parent.activity.
         */
        Navigator parent;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.navigator, container, false);
            // Declares that this fragment contributes options menu items.
            setHasOptionsMenu(true);

            this.header = new Header(view.findViewById(R.id.navigator_header), new Header.HeaderCallback() {
                @Override
                public void onBackClicked() {
                    parent.back();
                }

                @Override
                public void onOverflowClicked() {
                    // The overflow button in the header opens or closes the drawer.
                    drawer.toggle();
                }
            });

            // Syncbar triggers events when the user touches it
            final NavigatorFragment fragment = this;
            this.syncbar = new Syncbar(
                    view.findViewById(R.id.navigator_syncbar),
                    (syncbar) -> {
                        fragment.parent.trigger("syncing-tap");
                    },
                    (server_switch) -> {
                        fragment.parent.trigger("server-switch");
                    }
            );


            // A locked drawer hides the header's overflow button so it cannot be toggled.
            drawer = new NavigatorDrawer(
                (DrawerLayout) view.findViewById(R.id.navigator_drawer),
                (LinearLayout) view.findViewById(R.id.navigator_drawer_pullout),
                new NavigatorDrawer.DrawerCallback() {
                    @Override
                    public void onDrawerItemClick(String name) {
                        fragment.parent.trigger("drawer", name);
                    }

                    @Override
                    public void onDrawerLockStateChange(boolean locked) {
                        fragment.header.setShowOverflow(!locked);
                    }
                }
            );

            // Keyboard changes go to the current page first, then to the syncbar.
            this.keyboard_listener = new KeyboardListener(
                parent.activity, container,
                new KeyboardListener.OnKeyboardStateChanged() {
                    @Override
                    public void onKeyboardHide() {
                        if (current_page != null) {
                            current_page.getFragment().onKeyboardVisibilityChanged(false);
                        }
                        syncbar.setKeyboardVisible(false);
                    }

                    @Override
                    public void onKeyboardShow() {
                        if (current_page != null) {
                            current_page.getFragment().onKeyboardVisibilityChanged(true);
                        }
                        syncbar.setKeyboardVisible(true);
                    }
                }
            );

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The listener created in onCreateView is detached here so it does not outlive the
            // view.
            this.keyboard_listener.detach();
        }

        // Public API

        public void setHeaderVisible(boolean visible) {
            // Flips the flag because Header takes a hidden state rather than a visible one.
            this.header.setHidden(!visible);
        }

        // Android Lifecycle

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // call the current fragment's onActivityResult method
            if(this.current_page != null) {
                // Results arriving while no page is set are dropped.
                this.current_page.getFragment().onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Fires on every resume, including the first one after creation.
            parent.trigger("foreground");
        }
    }
}
