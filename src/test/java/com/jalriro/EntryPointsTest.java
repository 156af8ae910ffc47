/*
 * Each test starts Jalriro through App and hooks into the JS navigator or a page with a small
 * script that writes what it receives to console.log. It then makes a call that Android would make
 * (an intent, the back key, a configuration change, pause, low memory, a permission answer or a
 * broadcast). The result is read from App.console(), the views, the files folder or Robolectric's
 * shadows. NAV_LOG and URI_LOG install loggers on the navigator, show() puts a page on screen, and
 * SharedDocuments and permanentFiles serve the import tests. The app field is closed after every
 * test.
 */
package com.jalriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Memcache;
import com.jalriro.model.picture.bitmap.DimensionedBitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs A2, A3, A5–A11, A13: the Android host's calls into the started app. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /** The navigator's events, logged by the JS as "nav [args]". */
    private static final String NAV_LOG = "Page_2.getNavigator().setEventTrigger(function () {"
            + " console.log('nav ' + JSON.stringify(Array.prototype.slice.call(arguments))); });";
    /**
     * Logs each URI that reaches the JS as "uri <page> <args as JSON>", which the deep-link and
     * referrer tests match exactly.
     */
    private static final String URI_LOG = "Page_2.getNavigator().setUriHandler(function (page, args) {"
            + " console.log('uri ' + page + ' ' + JSON.stringify(args)); });";

    /**
     * Gives files outside the app's data folder; the import tests rely on that when they tell
     * shared files inside the app data from those outside it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private App app;

    @After public void stop() {
        if (app != null) app.close();
    }

    /**
     * The page is spliced in as JS code, not as a string, so callers pass the name of a variable
     * the script has already defined, such as "docs".
     */
    private static String show(String page) {
        return "Page_2.getNavigator().setChild(" + page + ", 'none', {title: 't'}, null, null, 't');";
    }

    // A2: once the splash has faded out, the header that the first page asked for shows.
    @Test public void headerShowsOnceTheSplashHasFaded() {
        app = App.start();
        assertEquals(View.GONE, app.view(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.navigator_header).getVisibility());
    }

    // A3: start-up permissions refused: the dialog offers the app's settings, or closes the app.
    @Test public void refusedPermissionsOfferSettingsOrClose() {
        // Runs the whole start once for each button. The activity is built directly rather than
        // through App.start, so the permissions stay ungranted and the start-up request stays
        // unanswered.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            ActivityController<Jalriro> controller = Robolectric.buildActivity(Jalriro.class).setup();
            Jalriro activity = controller.get();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // The start-up request lists INTERNET, then ACCESS_NETWORK_STATE, in that order; the
            // answer below lines up with that order.
            assertEquals(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE),
                    Arrays.asList(asked.requestedPermissions));
            // Refusing only the first of the two permissions is enough to bring up the dialog.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.permission_required), shadowOf(dialog).getTitle().toString());
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            // Robolectric records the permission request itself as a started activity whose action
            // ends in REQUEST_PERMISSIONS. Skipping those leaves either the settings intent or
            // null.
            while (settings != null && settings.getAction().endsWith("REQUEST_PERMISSIONS")) {
                settings = shadowOf(activity).getNextStartedActivity();
            }
            if (button == AlertDialog.BUTTON_POSITIVE) {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                // The settings screen is opened for this package through a "package:" data URI.
                assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
            } else {
                assertNull(settings);
            }
            // With either button the activity finishes and its event loop is never created.
            assertTrue(activity.isFinishing());
            assertNull(activity.event_loop.get());
            // This activity is not held in the app field, so the test must end it itself.
            controller.pause().stop().destroy();
        }
    }

    /** A document that another app shares, served as a content URI. */
    public static class SharedDocuments extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider instance; query
         * reads its length on every call.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A single row, whose name has a space in it. The size is the file's length, which is
            // 14 bytes for "%PDF-1.4 claim".
            cursor.addRow(new Object[] {"claim report.pdf", file.length()});
            return cursor;
        }
        /**
         * Gives the PDF type for any URI.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static List<File> permanentFiles(File dir) {
        List<File> found = new ArrayList<>();
        // Copies of shared documents are named with a "permanent" prefix, which lets the test tell
        // them from other files in filesDir.
        for (File f : dir.listFiles()) if (f.getName().startsWith("permanent")) found.add(f);
        return found;
    }

    // A5: another app shares a document: it is copied into filesDir, and the JS is told to import it.
    @Test public void sharedDocumentIsCopiedAndImportBegins() throws Exception {
        app = App.start();
        // Robolectric's MimeTypeMap starts empty, so the pdf extension is registered for the copy
        // to be given a ".pdf" name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        SharedDocuments.file = tmp.newFile("shared.pdf");
        Files.write(SharedDocuments.file.toPath(), "%PDF-1.4 claim".getBytes(StandardCharsets.UTF_8));
        // The authority must match the host part of the URI that is shared below.
        Robolectric.setupContentProvider(SharedDocuments.class, "com.example.docs");
        Uri shared = Uri.parse("content://com.example.docs/7");
        // The shadow resolver serves these bytes when the app opens the URI; the stream can be
        // read only once.
        shadowOf(app.activity.getContentResolver()).registerInputStream(shared, new FileInputStream(SharedDocuments.file));
        // The logger reports the event with the inbox's byte count and import paths at the moment
        // the event fires.
        app.js("var inbox = new Page_2.Inbox(); Page_2.getNavigator().setEventTrigger(function (ev) {"
                + " console.log('nav ' + ev + ' ' + inbox.importByteSize() + ' ' + JSON.stringify(inbox.getLocalImportPaths())); });");

        // A share sent to a running app arrives as a new intent, not as a fresh launch.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, shared));
        // until is used rather than idle because it also waits through work on other threads.
        app.until(() -> App.console().stream().anyMatch(l -> l.startsWith("nav begin-document-import")));

        List<File> copies = permanentFiles(app.activity.getFilesDir());
        assertEquals(1, copies.size());
        assertTrue(copies.get(0).getName().endsWith(".pdf"));
        assertEquals("%PDF-1.4 claim", new String(Files.readAllBytes(copies.get(0).toPath()), StandardCharsets.UTF_8));
        // 14 is the byte count of the copy. The key is the copy's file URI, and the name and type
        // come from the provider's row and getType.
        assertTrue(App.console().contains("nav begin-document-import 14 {\"" + copies.get(0).toURI()
                + "\":{\"name\":\"claim report.pdf\",\"content-type\":\"application/pdf\"}}"));
    }

    // A5: a file: URI inside the app's own data is refused; one outside is imported, at cold start too.
    @Test public void sharedFilesInsideTheAppDataAreRefused() throws Exception {
        File outside = tmp.newFile("notes.txt");
        Files.write(outside.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File inside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
        Files.write(inside.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        // The file inside the app data comes first, so the test also shows that refusing it does
        // not stop the next one.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.fromFile(inside), Uri.fromFile(outside)));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

        // Cold start: the share is the intent that launches the activity.
        app = App.start(share);
        app.until(() -> app.activity.document_import_queue.iterator().hasNext());

        List<File> copies = permanentFiles(app.activity.getFilesDir());
        assertEquals(1, copies.size());
        assertEquals("hello", new String(Files.readAllBytes(copies.get(0).toPath()), StandardCharsets.UTF_8));
        // The queued entry keeps the shared file's own name, not the name of the copy.
        assertEquals("notes.txt", app.activity.document_import_queue.iterator().next().name);
    }

    // A6: an activity result reaches the page that asked for it (the file picker of DocumentList).
    @Test public void activityResultReachesThePage() throws Exception {
        app = App.start();
        // The page logs each event with its URI and type.
        app.js("var docs = new Page_2.DocumentList(); docs.setEventTrigger(function (ev, uri, type) {"
                + " console.log('docs ' + ev + ' ' + uri + ' ' + type); }); " + show("docs"));
        app.js("docs.openFileChooser();");
        // The chooser is started for a result; its component is the file picker's activity.
        ShadowActivity.IntentForResult asked = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals("droidninja.filepicker.FilePickerActivity", asked.intent.getComponent().getClassName());

        File picked = tmp.newFile("estimate.pdf");
        Files.write(picked.toPath(), "estimate".getBytes(StandardCharsets.UTF_8));
        // The picker hands back plain file paths under SELECTED_DOCS.
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_DOCS", new ArrayList<>(Arrays.asList(picked.getPath()))));
        app.idle();

        // This copy keeps the picked file's name in filesDir, unlike the "permanent" copies of
        // shared documents.
        File copy = new File(app.activity.getFilesDir(), "estimate.pdf");
        assertEquals("estimate", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertTrue(App.console().contains("docs onUploadDocumentFileSelected " + copy.toURI() + " application/pdf"));
    }

    // A7: the back key reaches the JS as the navigator's "back" event.
    @Test public void backKeyReachesTheJs() {
        app = App.start();
        app.js(NAV_LOG);
        app.activity.onBackPressed();
        app.idle();
        // NAV_LOG prints the event's arguments as a JSON array, hence ["back"].
        assertTrue(App.console().contains("nav [\"back\"]"));
    }

    // A7: an open drawer takes the back key first, then a page that handles back itself.
    @Test public void backClosesTheDrawerFirstThenThePageMayTakeIt() {
        app = App.start();
        // An empty drawer is enough to show it.
        app.js(NAV_LOG + "Page_2.getNavigator().setDrawer({items: []}); Page_2.getNavigator().showDrawer();");
        DrawerLayout drawer = app.view(R.id.navigator_drawer);
        // The drawer slides open over several frames, so they must run before it counts as open.
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        app.activity.onBackPressed();
        app.idle();
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // Once a page that handles back itself is shown, the key goes to that page.
        app.js("var video = new Page_2.VideoPlayer(); video.setEventTrigger(function (ev) { console.log('video ' + ev); }); "
                + show("video"));
        app.activity.onBackPressed();
        app.idle();
        assertTrue(App.console().contains("video back"));
        // No "nav back" line at all, so neither press reached the navigator: the first closed the
        // drawer, the second went to the video page.
        assertFalse(App.console().contains("nav [\"back\"]"));
    }

    /** The display's frames, which run the drawer's slide (Robolectric draws none by itself). */
    private static void frames(View view) {
        // Twenty steps of 50 ms give one second of display time, which covers the drawer's slide.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            // computeScroll moves the drawer one step along its slide.
            view.computeScroll();
        }
    }

    // A8: a configuration change reaches the current page (Confirm places its buttons anew).
    @Test public void configurationChangeReachesThePage() {
        app = App.start();
        app.js("var confirm = new Page_2.Confirm(); confirm.setQuestion('Yes', 'No'); confirm.setButtonOrientation('bottom'); "
                + show("confirm"));
        // Turns to landscape and back, copying the configuration each time. Ending in portrait
        // means the rules checked below are those of the portrait layout.
        Configuration config = new Configuration(app.activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.controller.configurationChange(config);
        config = new Configuration(config);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        app.controller.configurationChange(config);
        app.idle();
        TextView yes = app.view(R.id.page_confirm_question_yes);
        int[] rules = ((RelativeLayout.LayoutParams) yes.getLayoutParams()).getRules();
        // getRules is indexed by verb: the Yes button sits above the bottom buttons and to the
        // right of the center guide.
        assertEquals(R.id.page_confirm_bottom_buttons, rules[RelativeLayout.ABOVE]);
        assertEquals(R.id.page_confirm_centerguide, rules[RelativeLayout.RIGHT_OF]);
    }

    // A9: pause hides the keyboard; pause and resume reach the JS (foreground flag, "foreground" event).
    @Test public void pauseAndResumeReachTheJs() {
        app = App.start();
        app.js(NAV_LOG + "var login = new Page_2.Login(); " + show("login"));
        EditText email = app.view(R.id.page_login_email);
        email.requestFocus();
        InputMethodManager imm = app.activity.getSystemService(InputMethodManager.class);
        // The soft input can only be shown for a focused view.
        imm.showSoftInput(email, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        shadowOf(app.activity).setCurrentFocus(email); // Robolectric tracks the window focus apart
        app.controller.pause();
        // Pausing alone, with no JS step, must hide the keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        app.js("console.log('in foreground ' + inForeground());");
        app.controller.resume();
        app.idle();
        app.js("console.log('in foreground ' + inForeground());");
        List<String> log = App.console();
        // retainAll keeps the three lines in the order they were logged, so this checks that the
        // "foreground" event came between the two checks.
        log.retainAll(Arrays.asList("in foreground false", "nav [\"foreground\"]", "in foreground true"));
        assertEquals(Arrays.asList("in foreground false", "nav [\"foreground\"]", "in foreground true"), log);
    }

    // A9: low memory empties the picture cache, and the JS runtime keeps working.
    @Test public void lowMemoryFlushesThePictureCache() {
        app = App.start();
        // An 8 x 8 bitmap under a key of the test's own.
        Memcache.put("low-memory", new DimensionedBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 8, 8));
        assertNotNull(Memcache.get("low-memory"));
        app.activity.onLowMemory();
        // until rather than idle, since the flush may run on another thread.
        app.until(() -> Memcache.get("low-memory") == null);
        // The runtime must still run scripts after the flush.
        app.js("console.log('still running');");
        assertTrue(App.console().contains("still running"));
    }

    // A10: a page asks for permissions; the host's answer comes back to the JS.
    @Test public void permissionAnswerReachesThePage() {
        app = App.start();
        app.js("new Page_2.VideoPlayer().askPermission(function (granted) { console.log('granted ' + granted); });");
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // The request holds two permissions; both are granted here, so the callback gets true.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        app.idle();
        assertTrue(App.console().contains("granted true"));
    }

    // A10: a partial grant is not a grant; each ticket is answered once; held permissions need no request.
    @Test public void permissionTicketsAndPartialGrants() {
        app = App.start();
        String ask = "new Page_2.VideoPlayer().askPermission(function (granted) { console.log('granted ' + granted); });";
        app.js(ask);
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        // The second permission is refused, so the callback gets false.
        app.activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A second answer under the same request code is ignored: still only one grant line.
        app.activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        app.idle();
        assertEquals(Arrays.asList("granted false"), grantLines());

        // Now held, so the next ask needs no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(first.requestedPermissions);
        app.js(ask);
        // App.js idles, so the answer has already arrived without any host call.
        assertEquals(Arrays.asList("granted false", "granted true"), grantLines());
        // The last request is still the first one: no new request was made.
        assertEquals(first.requestCode, shadowOf(app.activity).getLastRequestedPermission().requestCode);
    }

    private static List<String> grantLines() {
        List<String> lines = new ArrayList<>();
        for (String line : App.console()) if (line.startsWith("granted ")) lines.add(line);
        return lines;
    }

    // A11: the install referrer broadcast starts the app's autologin URI, which reaches the JS uri handler.
    @Test public void installReferrerLogsInThroughTheUriHandler() {
        app = App.start();
        app.js(URI_LOG);
        // Once decoded, the referrer gives
        // jalriro_session_id=s1&jalriro_claim_id=c%2F2&jalriro_claim_type=home. The claim id is
        // decoded once more, to c/2, as the last assertion shows.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.activity.getPackageName())
                .putExtra("referrer", "jalriro_session_id%3Ds1%26jalriro_claim_id%3Dc%252F2%26jalriro_claim_type%3Dhome");
        app.activity.sendBroadcast(referrer);
        app.idle();
        // The autologin view is started from the application, not from the activity, so it carries
        // FLAG_ACTIVITY_NEW_TASK.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("/autologin", view.getData().getPath());

        // Hands the started intent back to the activity, as Android would deliver it.
        app.controller.newIntent(view);
        app.idle();
        // The JS gets the page without its leading slash and the arguments without their
        // "jalriro_" prefix.
        assertTrue(App.console().contains("uri autologin {\"session_id\":\"s1\",\"claim_id\":\"c/2\",\"claim_type\":\"home\"}"));
    }

    // A11: a referrer without all three values, or with a broken escape, starts nothing.
    @Test public void incompleteReferrerStartsNothing() {
        app = App.start();
        // The receiver is called directly, three times: claim_type missing, no referrer extra at
        // all, and a trailing broken escape ("%2").
        new AutoLoginBroadcastReceiver().onReceive(app.activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "jalriro_session_id%3Ds1%26jalriro_claim_id%3Dc1"));
        new AutoLoginBroadcastReceiver().onReceive(app.activity, new Intent("com.android.vending.INSTALL_REFERRER"));
        new AutoLoginBroadcastReceiver().onReceive(app.activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "jalriro_session_id%3Ds1%2"));
        // None of the three cases starts an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // The intent's URI at start waits for the JS uri handler; query arguments arrive as strings.
    @Test public void deepLinkAtStartWaitsForTheUriHandler() {
        // The URI arrives before any uri handler exists. "tab" is repeated, and "a%20b" is
        // escaped.
        app = App.start(new Intent(Intent.ACTION_VIEW, Uri.parse("upinventory:///claims/open?claim=42&tab=a%20b&tab=c")));
        app.js(URI_LOG);
        // The URI was held until the handler was set. Each value arrives as a string, "claim" as
        // "42", and of the repeated "tab" only the last value, "c", is kept.
        assertTrue(App.console().contains("uri claims/open {\"claim\":\"42\",\"tab\":\"c\"}"));
    }

    // A13: the battery broadcast that EventLoop registers for reaches the JS.
    @Test public void batteryBroadcastReachesTheJs() {
        app = App.start();
        // The level is sent without a scale extra, and the JS reports the same 42.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        app.idle();
        app.js("console.log('battery ' + deviceBatteryPercentage());");
        assertTrue(App.console().contains("battery 42"));
    }

    // A13: with mobile data refused on a metered network, waiters run once the connectivity broadcast
    // reports an unmetered one.
    @Test public void connectivityBroadcastReleasesNetworkWaitersOnce() {
        app = App.start();
        ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(true);
        // The active network is mobile, which the JS setting below does not allow.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.js("Page_2.getNavigator().setNetworkAccess({wifi: true, mobile_data: false});");
        int[] runs = {0};
        // Counted in an array so the lambda can change the count. A oneshot waiter should run at
        // most once.
        EventLoop.getNetworkAccessManager().onEnableOneshot(() -> runs[0]++);
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle();
        // A broadcast about a network that is not allowed releases nothing.
        assertEquals(0, runs[0]);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two broadcasts for the allowed Wi-Fi network, but the oneshot waiter runs only once.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle();
        assertEquals(1, runs[0]);
    }

    // A13: the manifest's FileProvider serves download_cache files to the viewer that JS opens them in.
    @Test public void downloadedFileOpensThroughTheFileProvider() throws Exception {
        app = App.start();
        // Files live under cacheDir/download_cache/<user folder>/<name>.
        File file = new File(app.activity.getCacheDir(), "download_cache/u1/report.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        // The authority is the package name plus ".internal.fileprovider", and the path repeats
        // the path under cacheDir.
        Uri expected = Uri.parse("content://" + app.activity.getPackageName() + ".internal.fileprovider/download_cache/u1/report.pdf");
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Registers a viewer so that the view intent resolves to an activity; without one,
        // viewFile would have no viewer to open the file in.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(expected, "application/pdf"), viewer);

        app.js("console.log('viewed ' + EnFileManager.viewFile('u1', 'report.pdf', 'application/pdf'));");
        assertTrue(App.console().contains("viewed true"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected, view.getData());
        // The provider answers the viewer's query with the file's name and size; "report" is 6
        // bytes.
        try (Cursor cursor = app.activity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("report.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(6, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
