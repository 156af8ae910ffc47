/*
 * Opens the About and Licenses pages from JS and checks their text, the cache-clearing rule and
 * the events their buttons send. The About test writes a file into the cache directory and gives
 * the page a sync queue with one entry held in localStorage. It then empties the queue and clears
 * the cache. The Licenses test waits for the license text to load.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.event;
import static com.jalriro.page.PageScreen.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** D48 About and D49 Licenses, opened from JS in the started app. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {
    private App app;
    /**
     * Helper that opens pages and taps views in this app; a new one is made for each test.
     */
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /** JS that hands the page the source files of the sync queue kept in localStorage, as the app's JS does. */
    private static final String SHOW_QUEUE = "var uris = [], n = JSON.parse(localStorage.getItem('sync_queue')).length;"
        + "for (var i = 0; i < localStorage.length; i++) { var k = localStorage.key(i);"
        + " if (n > 0 && k.indexOf('sync_queue:') === 0) uris.push(JSON.parse(localStorage.getItem(k)).data.source_uri); }"
        + "p.setQueueInformation(uris);";

    private String shown(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test public void aboutClearsTheCacheOnlyWithAnEmptySyncQueue() throws IOException {
        // A 5000-byte file, so the cache is not empty until the clear button has run.
        File cached = new File(app.activity.getCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[5000]);
        }
        // The sync queue records a length of 1 and holds one entry whose source_uri is a file made
        // by createFile. SHOW_QUEUE then passes that URI to the page.
        app.js("localStorage.setItem('sync_queue', JSON.stringify({length: 1}));"
            + "localStorage.setItem('sync_queue:a1', JSON.stringify({data: {mode: 'picture', source_uri: Page_2.SettingsAbout.createFile()}}));"
            + script("SettingsAbout", "p.setSoftwareVersionInformation({JALRIRO_BUILD: 'release', JALRIRO_GIT_DESCRIBE: 'v2.1-4',"
            + " JALRIRO_TIMESTAMP: '2024-06-01', JALRIRO_SERVER: 'https://server.test'});"
            + "p.setUserInformation({email: 'ada@example.org', organization: 'Acme'});") + SHOW_QUEUE);
        assertEquals("v2.1-4", shown(R.id.page_settings_svi_revision_text));
        assertEquals("https://server.test", shown(R.id.page_settings_svi_server_url_text));
        assertEquals("Acme", shown(R.id.page_settings_svi_org_text));
        // The assertion message is the shown text, so a failure prints what the page displayed.
        assertTrue(shown(R.id.page_settings_disk_space_sync), shown(R.id.page_settings_disk_space_sync).startsWith("10"));
        // Clearing stays disabled while the sync queue has an entry.
        assertFalse(app.view(R.id.page_settings_clear_cache).isEnabled());

        // With a length of 0, SHOW_QUEUE collects no URIs, and passing the empty list enables
        // clearing again.
        app.js("localStorage.setItem('sync_queue', JSON.stringify({length: 0})); localStorage.removeItem('sync_queue:a1');" + SHOW_QUEUE);
        assertTrue(app.view(R.id.page_settings_clear_cache).isEnabled());
        app.view(R.id.page_settings_clear_cache).performClick();
        // Clearing runs in the background, so the test polls until the file is gone and the cache
        // size reads from "0".
        app.until(() -> !cached.exists() && shown(R.id.page_settings_disk_space_cache).startsWith("0"));

        int[] buttons = {R.id.page_settings_show_licenses_button, R.id.page_settings_knowledge_base_button, R.id.page_settings_contact_us_button,
            R.id.page_settings_recovery_mode_button, R.id.page_settings_connection_check_button};
        String[] events = {"settings-show-licenses", "settings-knowledge-base", "settings-contact-us", "settings-recovery-mode", "settings-check-connection"};
        // Each button must send its own event with two null arguments, in the same order as the
        // two arrays above.
        for (int i = 0; i < buttons.length; i++) {
            s.tap(buttons[i]);
            assertEquals("[\"" + events[i] + "\",null,null]", event(events[i]));
        }
    }

    @Test public void licensesShowsTheLicencesOfTheBuild() {
        s.open("Licenses", "");
        app.until(() -> shown(R.id.page_licenses_text).length() > 0);
        String licenses = shown(R.id.page_licenses_text);
        // Text that starts with "Error" means loading failed; the bundled licenses must name
        // Apache.
        assertFalse(licenses, licenses.startsWith("Error"));
        assertTrue(licenses, licenses.contains("Apache"));
    }
}
