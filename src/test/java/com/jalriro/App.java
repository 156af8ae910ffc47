package com.jalriro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.jalriro.connectionclass.ConnectionClassManager;
import com.jalriro.jsenv.EventLoop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the real Jalriro activity as Android would, and runs JS in it until the app is idle. */
public final class App {
    public final ActivityController<Jalriro> controller;
    public final Jalriro activity;

    private App(ActivityController<Jalriro> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches Jalriro with the permissions it asks for granted, and waits for its start-up JS. */
    public static App start() {
        return start(null);
    }

    /** As start(), with the intent that Android launches Jalriro with (null: the launcher's). */
    public static App start(Intent intent) {
        newProcess();
        // Brings the graphics natives and their java.nio class references up on this thread: done
        // first on a worker thread (a thumbnail's decode), native graphics can't find those classes.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        App a = new App((intent == null ? Robolectric.buildActivity(Jalriro.class) : Robolectric.buildActivity(Jalriro.class, intent)).setup());
        a.controller.windowFocusChanged(true);
        for (int i = 0; i < 200 && a.activity.event_loop.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        if (a.loop() == null) throw new AssertionError("the event loop did not start");
        return a.idle();
    }

    /**
     * On a device the app starts in a new process; here the earlier tests' statics are still
     * there: FileProvider's roots (of an earlier data folder) and the bandwidth listeners (the
     * earlier activities' navigators).
     */
    private static void newProcess() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field listeners = ConnectionClassManager.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(ConnectionClassManager.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public EventLoop loop() {
        return activity.event_loop.get();
    }

    /** Runs a script in the app's JS runtime, then idles. */
    public App js(String script) {
        loop().runScript(null, script);
        return idle();
    }

    /** Alternates the UI thread and the JS thread until neither has work left. */
    public App idle() {
        int quiet = 0;
        for (int i = 0; i < 100 && quiet < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            awaitJs();
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        return this;
    }

    /** Waits (20 s at most) until the JS thread has run what is due on it now. */
    static void awaitJs() {
        CountDownLatch ran = new CountDownLatch(1);
        EventLoop.runOnJsThread(ran::countDown, 0);
        try {
            ran.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles until the condition holds (work on other threads, such as HTTP, included), or fails after 20 s. */
    public App until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
        }
        return this;
    }

    /** The lines that the JS has written with console.log, in order. */
    public static List<String> console() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jsenv.Console")) lines.add(item.msg);
        return lines;
    }

    /** The errors that the JS runtime reported (script errors, with their parsed stacks). */
    public static List<ShadowLog.LogItem> errors() {
        List<ShadowLog.LogItem> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.type >= Log.ERROR) errors.add(item);
        return errors;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        return (V) activity.findViewById(id);
    }

    /** Ends the activity, which disposes of the JS runtime. */
    public void close() {
        controller.pause().stop().destroy();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
