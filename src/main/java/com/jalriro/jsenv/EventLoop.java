/*
 * Runs the script runtime on one background thread and bridges it to Android. A single-thread
 * scheduled executor serves as the JS thread: the constructor queues runtime creation first, and
 * scripts, thunks, timeouts, intervals and low-memory calls queue behind it in order. A static
 * instance, set by create and cleared by dispose, lets other classes post thunks, disposals and UI
 * work, and those static helpers do nothing while no instance exists. UI work goes through a
 * Handler or the activity's runOnUiThread, and the other methods report device state such as
 * network, battery and language to scripts.
 */
package com.jalriro.jsenv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.jalriro.Jalriro;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.connectionclass.ConnectionClassManager;
import com.jalriro.en8.Thunk;
import com.jalriro.navigator.BaseNavigator;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.Deferred;
import com.jalriro.util.IO;
import com.jalriro.util.JalriroError;
import com.jalriro.util.TicketProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLoop {
    private static final String TAG = "jsenv.EventLoop";

    public static final Class<?> ZipFile = ZipFile.class;
    public static final Class<?> ChangeStreaming = ChangeStreaming.class;

    /**
     * Languages that scripts may receive; any other device language falls back to
     * DEFAULT_LANGUAGE.
     */
    private static final HashSet<String> SUPPORTED_LANGUAGES = new HashSet<String>();

    static {
        SUPPORTED_LANGUAGES.add("en");
        SUPPORTED_LANGUAGES.add("fr");
    }

    public static final String JALRIRO_PLATFORM = "android";
    public static final String DEVICE_OS = Build.VERSION.RELEASE;
    public static final String JALRIRO_DEVICE = Build.MODEL;
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Built from the package's versionName and versionCode; for example, versionName "a" and
     * versionCode 7 give "a r7". It is "unknown" if the package lookup fails.
     */
    public final String PACKAGE_VERSION;
    public final String jalriro_language;

    public final EnFileManager EnFileManager;
    public final JalriroRandom JalriroRandom;

    public final Console console;
    public final Page Page_2;

    public final static String buildDir = "/Users/builder/project/android/app/src/flavorRelease/assets";
    public static String LOCALSTORAGE_NAME = "localstorage";
    /**
     * Holds the text of js/extractor.js, filled in by a task the constructor queues. It is null
     * until that task runs and stays null if the read fails.
     */
    public static String PRICE_EXTRACTOR_JS;

    public String user_token;
    public String jalriro_server;

    /**
     * Singleton used by the static helpers; null before create and after dispose.
     */
    private static EventLoop instance;

    private final ScheduledExecutorService executor;
    private final NetworkAccessManager network_access = new NetworkAccessManager();
    private final DollarSign $;

    private Handler ui_handler;

    /**
     * Timeout tickets carry only a placeholder value. A ticket whose value is gone marks its
     * timeout as cleared.
     */
    private TicketProvider<TicketProvider.NullTicket> timeouts;
    /**
     * Interval tickets hold the thunk to invoke. interval_futures maps the same ticket to its
     * scheduled task so clearInterval can cancel it.
     */
    private TicketProvider<Thunk> intervals;
    private LongSparseArray<ScheduledFuture<?>> interval_futures;
    private com.jalriro.en8.Runtime runtime;

    private final Jalriro activity;
    /**
     * Guarded by synchronizing on this EventLoop; true while an EXCLUSIVE thunk is queued or
     * running.
     */
    private boolean exclusive_thunk_running = false;

    /* battery state of the device */
    private int batteryLevel;
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
     * once, and later changes update batteryLevel. The level is 0 when the extra is absent.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            EventLoop.this.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

        }
    };



    /**
     * Returns the existing instance if there is one and ignores the activity argument. A new
     * instance is built only after dispose has cleared the old one.
     */
    public static EventLoop create(Jalriro activity) {
        if(instance == null) {
            instance = new EventLoop(activity);
        }
        return instance;
    }

    private EventLoop(Jalriro activity) {
        this.activity = activity;

        // handler bound to the thread that creates the event loop
        this.ui_handler = new Handler();

        this.timeouts = new TicketProvider<>();
        this.intervals = new TicketProvider<>();
        this.interval_futures = new LongSparseArray<>();

        // battery state of the device
        this.activity.registerReceiver(mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        this.console = new Console();

        this.$ = new DollarSign(activity);
        this.Page_2 = new Page(activity);
        this.EnFileManager = new EnFileManager(activity);
        this.JalriroRandom = new JalriroRandom();

        network_access.setContext(activity);

        String device_lang = Locale.getDefault().getLanguage();

        // Example: a device language of "fr" is kept, while "de" becomes "en".
        this.jalriro_language = (SUPPORTED_LANGUAGES.contains(device_lang) ? device_lang : DEFAULT_LANGUAGE);

        // Having one thread means queued tasks run one at a time in submission order. Runtime
        // creation below is queued first, so tasks queued later find this.runtime set.
        this.executor = Executors.newSingleThreadScheduledExecutor();

        // start the runtime
        this.executor.execute(() -> {
            File rt_file = activity.getDatabasePath(EventLoop.LOCALSTORAGE_NAME);
            File rt_file_parent = rt_file.getParentFile();
            if (!rt_file_parent.exists()) {
                rt_file_parent.mkdir();
            }

            // The runtime stores its data at the database path named LOCALSTORAGE_NAME; the parent
            // directory is created above because it may not exist yet.
            this.runtime = new com.jalriro.en8.Runtime(this, rt_file.getAbsolutePath());
            // alias window to the global object
            this.runtime.runScript(
                    null,
                    "(function(root){root.window=root})(this)"
            );
            this.console.setRuntime(this.runtime);
        });

        this.executor.execute(() -> {
            try {
                InputStream inputStream = activity.getAssets().open("js/extractor.js");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IO.copy(inputStream, out);
                inputStream.close();
                EventLoop.PRICE_EXTRACTOR_JS = new String(out.toByteArray(), Charset.forName("UTF-8"));
            } catch (IOException ex) {
                Log.e(TAG, "cannot read extractor.js", ex);
            }
        });


        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            JalriroError.nonfatal(TAG, e.getMessage(), e);
        }
        if(null != packageInfo) {
            this.PACKAGE_VERSION = String.format(Locale.US, "%s r%d", packageInfo.versionName, packageInfo.versionCode);
        } else {
            this.PACKAGE_VERSION = "unknown";
        }
    }

    /**
     * Returns null when no instance exists, so callers must check.
     */
    public static NetworkAccessManager getNetworkAccessManager() {
        NetworkAccessManager retVal = null;
        if (instance != null) {
            retVal = instance.network_access;
        }
        return retVal;
    }

    /**
     * The ticket is issued on the calling thread, so the returned id can be cleared before the
     * task runs. A null delay means 0 ms.
     */
    public Long setTimeout(final Thunk f, Long delay) {
        final long t = this.timeouts.issue(TicketProvider.NULL);
        this.executor.schedule(
                () -> {
                    // invoke only if the timeout has not been cleared
                    if (this.timeouts.value(t) != null) {
                        f.invoke(this.runtime);
                    }

                    // always release the ticket and the thunk
                    this.timeouts.invalidate(t);
                    f.dispose(this.runtime);
                },
                delay != null ? delay : 0,
                TimeUnit.MILLISECONDS
        );
        return t;
    }

    /**
     * This only invalidates the ticket. The scheduled task still wakes at its deadline, skips the
     * invocation and disposes the thunk then. A null id is ignored.
     */
    public void clearTimeout(Long t) {
        if(t != null) {
            this.timeouts.invalidate(t);
        }
    }

    /**
     * The ticket holds the thunk so each run can look it up and stop invoking once it is cleared.
     * Example: a delay of 250 runs at 0, 250 and 500 ms and so on, while a null or zero delay runs
     * every 1 ms.
     */
    public Long setInterval(final Thunk f, Long delay) {
        final long t = this.intervals.issue(f);
        // The first run is immediate. The period must be positive, because scheduleAtFixedRate
        // throws IllegalArgumentException for 0, so a null or non-positive delay becomes 1.
        ScheduledFuture<?> interval = this.executor.scheduleAtFixedRate(
            () -> {
                Thunk h = this.intervals.value(t);
                if (h != null) {
                    h.invoke(this.runtime);
                }
            },
            0,
            delay != null && delay > 0 ? delay : 1,
            TimeUnit.MILLISECONDS
        );
        // The future is stored after scheduling. Because the first run is immediate, it may
        // already have run once when the future is recorded.
        this.interval_futures.append(t, interval);
        return t;
    }

    /**
     * Invalidating first means any run that starts afterwards finds no thunk. Then the thunk is
     * disposed, and the future is cancelled without interrupting a run in progress and removed
     * from the map.
     */
    public void clearInterval(Long t) {
        Thunk h = this.intervals.invalidate(t);
        if (h != null) {
            h.dispose(this.runtime);
        }
        ScheduledFuture<?> interval_future = this.interval_futures.get(t);
        if (interval_future != null) {
            interval_future.cancel(false);
            this.interval_futures.remove(t);
        }
    }

    /**
     * Clears the singleton first so the static helpers stop queuing work. It then queues runtime
     * disposal behind pending tasks and shuts the executor down. The loop waits in 10-second
     * slices until the executor terminates, so the caller blocks until that queued work, including
     * runtime disposal, is done.
     */
    public void dispose() {
        EventLoop.instance = null;
        this.activity.unregisterReceiver(mBatInfoReceiver);
        this.executor.execute(this.runtime::dispose);
        this.executor.shutdown();
        try {
            while (!this.executor.isTerminated()) {
                this.executor.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when a default network exists and reports itself connected; a null active network
     * means offline.
     */
    public Boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * After dispose the executor rejects new tasks, and the rejection is logged rather than
     * thrown. runAsset, waitForJS and runScript handle it the same way.
     */
    public void lowMemory() {
        try {
            this.executor.execute(this.runtime::lowMemory);
        } catch (RejectedExecutionException ex) {
            Log.i(TAG, "lowMemory rejected", ex);
        }
    }

    /**
     * Reads js/<f> from the app assets as UTF-8 on the JS thread and runs it under the name f. It
     * returns this so calls can be chained.
     */
    public EventLoop runAsset(final String f) {
        try {
            this.executor.execute(() -> {
                try {
                    InputStream inputStream = this.activity.getAssets().open("js/" + f);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    IO.copy(inputStream, out);
                    inputStream.close();
                    String script = new String(out.toByteArray(), Charset.forName("UTF-8"));
                    this.runtime.runScript(f, script);
                } catch (IOException ex) {
                    Log.e(TAG, "Error running asset: " + f, ex);
                }
            });
        } catch (RejectedExecutionException ex) {
            Log.i(TAG, "runAsset rejected", ex);
        }
        return this;
    }

    /**
     * Resolves only after every task queued before it has run, because the executor runs tasks in
     * order on one thread. For example, runAsset("a.js").waitForJS() resolves after a.js has run.
     * If the executor rejects the task, the Deferred is not resolved here.
     */
    public Deferred<EventLoop> waitForJS() {
        Deferred<EventLoop> d = new Deferred<>();

        try {
            this.executor.execute(() -> d.resolve(this));
        } catch (RejectedExecutionException ex) {
            Log.i(TAG, "waitForJS rejected", ex);
        }

        return d;
    }

    public EventLoop runScript(final String script_name, final String script) {
        try {
            this.executor.execute(() -> this.runtime.runScript(null, script));
        } catch (RejectedExecutionException ex) {
            Log.i(TAG, "runScript rejected", ex);
        }

        return this;
    }

    /**
     * A missing or null field becomes "no revision" or "no api". The revision is passed both to $
     * and to the crash-reporting keys.
     */
    public void setJalriroVersion(JSONObject versionInfo) {
        String revision = JsEnv.nonNullString(versionInfo, "revision", "no revision");
        this.$.setRevision(revision);
        Crashlytics.setString("api", JsEnv.nonNullString(versionInfo, "api", "no api"));
        Crashlytics.setString("revision", revision);
    }

    public String deviceMobileNetworkCarrier () {
        TelephonyManager manager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public String timezone() {
        return Calendar.getInstance().getTimeZone().getID();
    }

    public void setUserToken(String userToken) {
        EventLoop.this.user_token = userToken;
    }

    public void setUserEmail(String email) {
        Crashlytics.setUserIdentifier(email);
    }

    public boolean inForeground() {
        return this.activity.in_foreground;
    }

    public JSONObject getDeviceSupportedFeatures() {
        JSONObject featureMap = new JSONObject();

        try {
            featureMap.put("video_recording", JalriroPlatform.supportsVideoRecording());
            featureMap.put("audio_recording", JalriroPlatform.supportsAudioRecording());
        } catch (JSONException ex) {
            JalriroError.nonfatal(TAG, "could not fetch device supported features", ex);
        }

        return featureMap;
    }

    /**
     * Posted to the activity's UI thread. A missing color key becomes an empty string through
     * nonNullString.
     */
    public void setBrand(final JSONObject json) {
        this.activity.runOnUiThread(() -> {
            EventLoop.this.activity.setBrand(new Brand(EventLoop.this.activity,
                    JsEnv.nonNullString(json, "primary_color"),
                    JsEnv.nonNullString(json, "highlight_color")
            ));
        });
    }

    /**
     * Posts to the Handler created with the EventLoop, which runs on the looper of the thread that
     * built it. The Runnable is dropped when no instance exists.
     */
    public static void runOnUiThread(Runnable r) {
        if(EventLoop.instance != null) {
            EventLoop.instance.ui_handler.post(r);
        }
    }

    public static void runOnUiThread(Runnable r, long delay) {
        if(EventLoop.instance != null) {
            EventLoop.instance.ui_handler.postDelayed(r, delay);
        }

    }

    /**
     * Schedules r on the JS thread after delay milliseconds; it is dropped when no instance
     * exists.
     */
    public static void runOnJsThread(Runnable r, long delay) {
        if(EventLoop.instance != null) {
            EventLoop.instance.executor.schedule(r, delay, TimeUnit.MILLISECONDS);
        }
    }

    public enum ThunkMode {
        INCLUSIVE, EXCLUSIVE
    }

    /**
     * INCLUSIVE queues the thunk regardless of the flag. EXCLUSIVE allows one exclusive thunk at a
     * time: the flag is set under the lock before queuing and cleared in finally after invoke,
     * even if invoke throws. Example: exclusive thunk a is queued, and exclusive b arrives before
     * a finishes, so b is dropped rather than queued. A null thunk or a missing instance does
     * nothing.
     */
    public static void runThunk(ThunkMode mode, final Thunk t, final Object... args) {
        final EventLoop loop = EventLoop.instance;
        if (loop != null && t != null) {
            if (mode == ThunkMode.EXCLUSIVE) {
                synchronized (loop) {
                    if (loop.exclusive_thunk_running) {
                        // we are trying to run an exclusive thunk and one is already running
                        JalriroError.debugLog(TAG, "skipping exclusive thunk: "+t.toString());
                        return;
                    }
                    loop.exclusive_thunk_running = true;
                }
            }
            try {
                // capture the runtime before handing off to the executor
                final com.jalriro.en8.Runtime runtime = loop.runtime;
                loop.executor.execute(() -> {
                    try {
                        t.invoke(runtime, args);
                    } finally {
                        if (mode == ThunkMode.EXCLUSIVE) {
                            synchronized (loop) {
                                loop.exclusive_thunk_running = false;
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException ex) {
                Log.i(TAG, "runThunk rejected", ex);
            }
        }
    }

    /**
     * Queued rather than run at once, so it follows any invocation of the same thunk that is
     * already queued, as in EnFileManager.downloadFile.
     */
    public static void disposeThunk(final Thunk t) {
        if (EventLoop.instance != null && t != null) {
            try {
                // capture the runtime before handing off to the executor
                final com.jalriro.en8.Runtime runtime = EventLoop.instance.runtime;
                EventLoop.instance.executor.execute(() -> t.dispose(runtime));
            } catch (RejectedExecutionException ex) {
                Log.i(TAG, "disposeThunk rejected", ex);
            }
        }
    }

    public static void disposeThunkInJS(final Thunk t) {
        // disposes on the calling thread; meant for cleanup code paths
        if(EventLoop.instance != null && t != null) {
            t.dispose(EventLoop.instance.runtime);
        }
    }

    public static void navigatorBack() {
        if(EventLoop.instance != null) {
            EventLoop.instance.Page_2.getNavigator().back();
        }
    }

    public void native_ajax(final JSONObject request_params, final Thunk callback) {
        this.$.ajax(request_params, callback);
    }

    @Nullable
    public static Jalriro getActivity() {
        Jalriro retVal = null;
        if (EventLoop.instance != null) {
            retVal = EventLoop.instance.activity;
        }
        return retVal;
    }

    @Nullable
    public static BaseNavigator getNavigator() {
        BaseNavigator retVal = null;
        if (EventLoop.instance != null) {
            retVal = EventLoop.instance.Page_2.getNavigator();
        }
        return retVal;
    }

    //////////////////////// Jalriro Android extensions /////////////////////////////////////////

    public boolean wifiReachable() {
        return isNetworkConnected(ConnectivityManager.TYPE_WIFI);
    }

    public boolean wwanReachable() {
        return isNetworkConnected(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * On Lollipop and later, this scans every network and returns true once a network of the given
     * type is connected; earlier versions query the type directly. Example: a disconnected Wi-Fi
     * entry followed by a connected one gives true, because only a true result stops the loop.
     */
    private boolean isNetworkConnected(final int networkType) {
        boolean retVal = false;
        final ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null && info.getType() == networkType) {
                    retVal = info.isConnected();
                    if(retVal) {
                        break;
                    }
                }
            }
        } else {
            NetworkInfo info = cm.getNetworkInfo(networkType);
            if (info != null) {
                retVal = info.isConnected();
            }
        }
        return retVal;
    }

    public double deviceGeometricBandwidthAverageKbps() {
        /*
         * previous downloads KBPS geometric average.
         * Higher value gives more weight to last download KBPS than average KBPS.
         * */
        return ConnectionClassManager.getInstance().getGeometricDownloadKBitsPerSecond();
    }

    public double deviceBandwidthAverageKbps() {
        /*
         * previous downloads KBPS regular average.
         * */
        return ConnectionClassManager.getInstance().getAverageKBitsPerSecond();
    }

    /**
     * Returns the last EXTRA_LEVEL value received by the battery receiver, unchanged.
     */
    public int deviceBatteryPercentage() {
        /*
         * device battery percentage
         * */
        return this.batteryLevel;
    }

    public int deviceConnectionQuality() {
        return ConnectionClassManager.getInstance().getCurrentBandwidthQuality().getVal();
    }

    /**
     * Looks only at the active network, so any other type, such as Ethernet, or no network at all,
     * gives "Unknown".
     */
    public String deviceSignalType() {
        // value(s) returned: "Wifi", "WWAN", "Unknown"
        String signalType = "Unknown";

        final ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    signalType = "Wifi";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    signalType = "WWAN";
                }
            }
        }

        return signalType;
    }

    public void loadNewNavigator()
    {
        Page_2.loadNavigator(Page.NavigatorType.NewNavigator);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
}
