/*
 * Two tests drive the real activity through App. The first checks the screen that the start script
 * builds and follows its login button to the login page. The second plants files in filesDir, then
 * restarts the app twice with different sync queues stored in localStorage, to see when start-up
 * deletes old files. The helpers share the app field, so the @After method closes whichever
 * instance was started last.
 */
package com.jalriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** A1, A2 and A4: the app starts, its JS places the first screen, and start-up cleans the disk. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private App app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void theStartScriptShowsGreatHallAndOpensLoginFromIt() {
        app = App.start();
        View login = app.view(R.id.page_great_hall_button_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, app.view(R.id.splash).getVisibility());

        login.performClick();
        // The click is handled in the JS, so idling lets the JS build the login page and the UI
        // thread lay it out before the checks.
        app.idle();
        assertTrue(app.view(R.id.page_login_email).isShown());
        assertEquals("Log in", ((TextView) app.view(R.id.navigator_header_title)).getText().toString());
    }

    @Test
    public void startUpDeletesOldFilesOnlyWhenTheSyncQueueIsEmpty() throws IOException {
        File old = oldFile("old-picture.jpg");
        File recent = new File(old.getParentFile(), "recent.jpg");
        assertTrue(recent.createNewFile());
        // A length of 2 means the queue is not empty, so the eight-day-old file must survive this
        // start.
        restartWithSyncQueue("{\"length\": 2}");
        assertTrue("a queued sync may still need it", old.exists());

        // With a length of 0 the old file goes, while recent.jpg, whose timestamp is now, stays:
        // age decides which files are deleted.
        restartWithSyncQueue("{\"length\": 0}");
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    private File oldFile(String name) throws IOException {
        app = App.start();
        File f = new File(app.activity.getFilesDir(), name);
        assertTrue(f.createNewFile());
        // Backdates the file by eight days, which the test expects to count as old.
        assertTrue(f.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
        return f;
    }

    /** The JS keeps its sync queue in localStorage; the next start reads it there. */
    private void restartWithSyncQueue(String queue) {
        // The queue text is spliced into a single-quoted JS string, so it must hold no single
        // quote; the JSON uses double quotes.
        app.js("localStorage.setItem('sync_queue', '" + queue + "');");
        app.close();
        app = App.start();
    }
}
