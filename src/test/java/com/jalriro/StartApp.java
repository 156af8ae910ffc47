package com.jalriro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.jalriro.jsenv.DollarSign;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.util.TicketProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start command (see README): launches Jalriro under Robolectric, runs the JS file named by
 * -Djs=FILE in the started app, keeps the app running until that work is done, then prints the log,
 * the visible view tree, and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        App app = App.start();
        String js = System.getProperty("js");
        if (js != null && !js.isEmpty()) {
            app.loop().runScript(null, new String(Files.readAllBytes(new File(js).toPath()), StandardCharsets.UTF_8));
        }
        View root = app.activity.getWindow().getDecorView();
        run(app, root);
        System.out.println("== visible screen");
        print(root, "");
        for (Dialog dialog : shownDialogs()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(root, canvas);
            // Each shown dialog's window over a dimmed screen, where its gravity puts it.
            for (Dialog dialog : shownDialogs()) {
                View window = dialog.getWindow().getDecorView();
                boolean bottom = (dialog.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                    bottom ? root.getHeight() - window.getHeight() : (root.getHeight() - window.getHeight()) / 2f);
                draw(window, canvas);
                canvas.restore();
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("== screen saved as " + png);
        } catch (RuntimeException | LinkageError e) {
            System.out.println("== no PNG: " + e);
        }
        app.close();
    }

    /** How long the start command keeps the app running after the script, at most (README). */
    static final long BOUND_MS = 30000;

    /**
     * Keeps the app running as a device would, the UI clock following the real one and the windows
     * drawn each step, until no work is left (no UI step due, no JS timer, no background task such as
     * a picture download) or BOUND_MS have passed.
     */
    private static void run(App app, View root) throws Exception {
        Field timeouts = EventLoop.class.getDeclaredField("timeouts"), intervals = EventLoop.class.getDeclaredField("intervals");
        Field tickets = TicketProvider.class.getDeclaredField("tickets"), dollar = DollarSign.class.getDeclaredField("threadpool");
        for (Field f : new Field[] {timeouts, intervals, tickets, dollar}) f.setAccessible(true);
        Object[] timers = {tickets.get(timeouts.get(app.loop())), tickets.get(intervals.get(app.loop()))};
        Object[] pools = {dollar.get(null), Picture.threadpool, AsyncTask.THREAD_POOL_EXECUTOR};
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
        for (long start = System.currentTimeMillis(), uptime = SystemClock.uptimeMillis(), clock = 0; clock < BOUND_MS; ) {
            App.sleep(20);
            clock = System.currentTimeMillis() - start;
            // The UI's tasks up to the real time, one at a time: idling would never end under an
            // endless animation (the audio recorder's pulse), whose frames each move the UI clock.
            for (long until = uptime + clock, next; (next = ui.getNextScheduledTaskTime().toMillis()) != 0 && next <= until
                    && SystemClock.uptimeMillis() < until; ) {
                ui.runOneTask();
            }
            if (SystemClock.uptimeMillis() < uptime + clock) ShadowSystemClock.advanceBy(Duration.ofMillis(uptime + clock - SystemClock.uptimeMillis()));
            draw(root, frame);
            for (Dialog dialog : shownDialogs()) draw(dialog.getWindow().getDecorView(), frame);
            App.awaitJs();
            boolean busy = uiBusy();
            for (Object timer : timers) busy |= ((LongSparseArray<?>) timer).size() > 0;
            for (Object pool : pools) busy |= ((ThreadPoolExecutor) pool).getActiveCount() > 0 || !((ThreadPoolExecutor) pool).getQueue().isEmpty();
            if (!busy) break;
        }
    }

    /**
     * Draws a window as a device's frame does, at the UI clock's time: a view animation (a section's
     * slide) takes the window's drawing time as its start and ends only when that time moves on.
     */
    private static void draw(View window, Canvas canvas) throws ReflectiveOperationException {
        Field info = View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        Object attachInfo = info.get(window);
        if (attachInfo != null) {
            Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, SystemClock.uptimeMillis());
        }
        window.draw(canvas);
    }

    /** The dialogs on screen now. */
    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(dialog);
        return shown;
    }

    /** Whether the UI thread has work pending; a text field's cursor blink, which never ends, is none. */
    private static boolean uiBusy() throws ReflectiveOperationException {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        synchronized (queue) {
            for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                if (m.getCallback() == null || !m.getCallback().getClass().getName().equals("android.widget.Editor$Blink")) return true;
            }
        }
        return false;
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
