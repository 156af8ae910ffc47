/*
 * Tests four table-style pages through the app's JS: the settings table, the disk utility, network
 * diagnostics and the JS recovery progress page. Each test opens a page with a spec that often
 * also console.logs what page methods return, then checks views or logged lines found by prefix
 * with lines. Robolectric shadows supply storage stats, granted permissions and the record of
 * started activities, and each test runs on its own freshly started App.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.clickable;
import static com.jalriro.page.PageScreen.event;
import static com.jalriro.page.PageScreen.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.page.internal.RecoveryModePage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** D50–D53: the settings and disk-utility tables, network diagnostics and JS recovery progress. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTablesTest {
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    @Test
    public void settingsTableGivesVersionSpeedTestFileAndStartsRecovery() {
        // Besides the items, the spec logs what getPackageVersion and createFile return, under the
        // prefixes version and file.
        s.open("SettingsSimpleTable", "p.setItems([{header: 'About', items: [{type: 'event', title: 'Licenses', event: 'licenses'}]}]);"
                + "console.log('version ' + p.getPackageVersion()); console.log('file ' + p.createFile());");
        s.tap(clickable(s.text("Licenses")));
        assertTrue(event("licenses").contains("\"title\":\"Licenses\""));
        // The version is any text followed by a space, r and digits.
        assertTrue(lines("version ").get(0).matches("version .* r\\d+"));
        // substring(5) drops the five-character prefix "file " and leaves the URI, whose path is
        // the created file.
        File speedTest = new File(Uri.parse(lines("file ").get(0).substring(5)).getPath());
        // createFile made a file of exactly 10 × 1024 × 1024 = 10,485,760 bytes.
        assertEquals(10 * 1024 * 1024, speedTest.length());

        app.js("p.directUploadRecovery('tok-1');");
        // Robolectric records the intent passed to startActivity; it must target RecoveryModePage
        // and carry the token as the token query parameter of its data URI.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(RecoveryModePage.class.getName(), started.getComponent().getClassName());
        assertEquals("tok-1", started.getData().getQueryParameter("token"));
    }

    @Test
    public void diskUtilityMeasuresAndClearsTheAppsFiles() throws IOException {
        File dir = app.activity.getFilesDir();
        // Three files of zero bytes in filesDir: 1000 bytes as .jpg, 2000 bytes as .mp4 and 300
        // bytes as .txt.
        File photo = write(new File(dir, "a.jpg"), 1000), video = write(new File(dir, "b.mp4"), 2000), note = write(new File(dir, "c.txt"), 300);
        // The arguments are 100 total blocks, 20 free and 10 available for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        // Both storage permissions are granted beforehand, so askPermission's callback gets true.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.open("DiskUtilitySimpleTable", "p.setItems([{items: [{type: 'segment_bar', title: 'Storage', segments: []}]}]);"
                + "console.log('sizes ' + JSON.stringify([p.totalBytesForJalriroPhotos(), p.totalBytesForJalriroVideos(),"
                + " p.totalBytesForSyncItems(['" + Uri.fromFile(video) + "', 'content://x/y']), p.totalBytesFree()]));"
                + "p.askPermission(function (ok) { console.log('permission ' + ok); });"
                + "p.clearPhotos(function () { console.log('photos cleared'); });");
        s.text("Storage");
        assertEquals("sizes [1000,2000,2000,40960]", lines("sizes ").get(0));
        // clearPhotos finishes asynchronously, so the test waits for its callback's log line
        // before checking the files.
        app.until(() -> !lines("photos cleared").isEmpty());
        assertEquals("permission true", lines("permission ").get(0));
        assertFalse(photo.exists());
        // Only the .jpg was deleted; the video and the text file remain.
        assertTrue(video.exists() && note.exists());
    }

    @Test
    public void networkDiagnosticsShowsEachChecksState() {
        s.open("NetworkDiagnostics", "p.setStates([{title: 'Server', state: 'success'}, {title: 'Upload', state: 'running'},"
                + " {title: 'Download', state: 'fail'}, {title: 'Speed', state: 'idle'}]);");
        ListView list = app.view(R.id.page_listview);
        // One row per state; the columns are the success, fail and spinner visibilities. Success
        // shows the tick, running shows the spinner, fail shows the fail icon, and idle hides the
        // spinner as INVISIBLE rather than GONE.
        int[][] shown = {{View.VISIBLE, View.GONE, View.GONE}, {View.GONE, View.GONE, View.VISIBLE},
                {View.GONE, View.VISIBLE, View.GONE}, {View.GONE, View.GONE, View.INVISIBLE}};
        for (int i = 0; i < shown.length; i++) {
            // All four rows are expected as the list's first four children, in spec order.
            View row = list.getChildAt(i);
            assertEquals(new String[]{"Server", "Upload", "Download", "Speed"}[i], ((android.widget.TextView) row.findViewById(R.id.page_checking_item_text)).getText().toString());
            assertEquals("row " + i, shown[i][0], row.findViewById(R.id.page_checking_item_success).getVisibility());
            assertEquals("row " + i, shown[i][1], row.findViewById(R.id.page_checking_item_fail).getVisibility());
            assertEquals("row " + i, shown[i][2], row.findViewById(R.id.page_checking_item_spinner).getVisibility());
        }
    }

    @Test
    public void recoveryProgressShowsTheCounts() {
        s.open("JSRecoveryModePage", "");
        app.js("p.render({file_name: 'b.jpg', remaining: 3, successes: 1, total: 4, file_type_counter: 'jpg: 1 of 4', log: 'a.jpg failed'});");
        // Counts are shown with the labels Remaining: and Uploaded:, while the counter text and
        // the log are shown as given.
        for (String shown : new String[]{"b.jpg", "Remaining: 3", "Uploaded: 1", "jpg: 1 of 4", "a.jpg failed"}) s.text(shown);
        ProgressBar bar = app.view(R.id.page_recovery_progress);
        // The bar's maximum is total (4) and its progress is successes (1).
        assertEquals(4, bar.getMax());
        assertEquals(1, bar.getProgress());
    }

    /**
     * Writes the given number of zero bytes and returns the same File so calls can be chained in
     * declarations.
     */
    static File write(File f, int bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }
}
