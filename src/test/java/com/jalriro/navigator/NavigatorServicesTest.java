/*
 * Tests the navigator's device, network and app services by running JavaScript in a started app.
 * They run against a local MockWebServer and Robolectric shadows of the package manager,
 * connectivity, dialogs, media and traffic counters. As in the dialog tests, cb callbacks log JSON
 * arrays to the console, and the navigator's event trigger is routed to cb('nav'), so navigator
 * events appear as lines that start with ["nav",. Tests wait with App.until or stepUntil for
 * console lines, files or counters, because downloads and recordings finish only later. Each test
 * gets a fresh server and app, and they are stopped in reverse order.
 */
package com.jalriro.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.connectionclass.ConnectionClassManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** B13–B22: the navigator's device, network and app services, called from JS in the started app. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorServicesTest {
    private App app;
    private MockWebServer server;

    @Before public void start() throws Exception {
        server = new MockWebServer();
        server.start();
        app = App.start();
        app.js("var nav = Page_2.getNavigator();"
            + " function log() { console.log(JSON.stringify(Array.prototype.slice.call(arguments))); }"
            + " function cb(name) { return function () { log.apply(null, [name].concat(Array.prototype.slice.call(arguments))); }; }"
            + " nav.setEventTrigger(cb('nav'));");
    }

    @After public void stop() throws Exception {
        app.close();
        server.shutdown();
    }

    private boolean logged(String line) {
        return App.console().contains(line);
    }

    /** The last console line that starts with this, or null. */
    private String line(String start) {
        String found = null;
        // Every line is scanned and found is overwritten on each match, so the latest match wins.
        for (String l : App.console()) if (l.startsWith(start)) found = l;
        return found;
    }

    private String url(String path) {
        // The server listens on a free port chosen in start, so URLs must be built through this
        // method.
        return server.url(path).toString();
    }

    private void setNetwork(int type) {
        // Replaces the network the app sees with a connected one of the given type, for example
        // TYPE_MOBILE for the metered case.
        shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Package manager entries are registered with this so that intents which check for a handler
     * find one.
     */
    private static ResolveInfo handler() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        return info;
    }

    /**
     * Runs the script (or none), then runs the UI's tasks a bounded number at a time until the condition
     * holds: the audio dialogs animate without end, so App.idle() would never see the UI quiet.
     */
    private void stepUntil(String script, BooleanSupplier condition) throws InterruptedException {
        if (script != null) app.loop().runScript(null, script);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls for up to 20 s, sleeping 20 ms between rounds so that work on other threads can
        // progress.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Runs at most 50 tasks each round and stops early when the next task time is zero,
            // which is read as an empty queue.
            for (int i = 0; i < 50 && !looper.getNextScheduledTaskTime().isZero(); i++) looper.runOneTask();
        }
    }

    @Test public void recordingWritesAMicrophoneFileAndDoneSendsItsUri() throws Exception {
        // A microphone is reported, so recording can start.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        stepUntil("nav.recordAudio(cb('done'), cb('cancel'), cb('error'));",
            () -> app.activity.getFilesDir().list((d, n) -> n.startsWith("localaudio-") && n.endsWith(".3gpp")).length == 1);
        Thread.sleep(200); // the recorder starts just after its file is made
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The icon sits within the amplitude circle, which pulses around it.
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dialog_recorder_body)).getChildAt(0);
        // Child 0 is taken as the circle and child 1 as the icon.
        assertTrue(frame.getChildAt(1).getWidth() < frame.getChildAt(0).getWidth());
        // The positive button ends the recording, and the done callback checked below follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stepUntil(null, () -> line("[\"done\",") != null);
        String done = line("[\"done\",");
        assertTrue(App.console().toString(), done != null && done.matches("\\[\"done\",\"file:///.*/localaudio-.*\\.3gpp\"\\]"));
        assertFalse(logged("[\"cancel\"]") || logged("[\"error\"]"));
    }

    @Test public void withoutAMicrophoneTheRecorderClosesAndCallsError() {
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        app.js("nav.recordAudio(cb('done'), cb('cancel'), cb('error'));");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The test polls because the error callback can come after the dialog is shown.
        app.until(() -> logged("[\"error\"]"));
        assertFalse(dialog.isShowing());
    }

    @Test public void playingDownloadsTheAudioToTheCacheShowsItsLengthAndRunsTheExtraButton() throws Exception {
        byte[] sound = "not really mp3".getBytes("UTF-8");
        server.enqueue(new MockResponse().setBody(new Buffer().write(sound)));
        File cached = new File(app.activity.getCacheDir(), "audio-7");
        // A length of 125000 ms is registered for the cache path before playing, so the player
        // reads it: 125 s shows as 2:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        // The id 7 names the cache file audio-7 used above.
        stepUntil("nav.playAudio({id: '7', mp3_uri: '" + url("/a.mp3") + "'}, {label: 'Use it', callback: cb('use')});",
            () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        stepUntil(null, () -> "2:05".equals(((TextView) dialog.findViewById(R.id.dialog_audio_player_duration)).getText().toString()));
        // The cached file holds the served bytes unchanged.
        assertArrayEquals(sound, Files.readAllBytes(cached.toPath()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stepUntil(null, () -> logged("[\"use\"]"));
        assertFalse(dialog.isShowing());
    }

    @Test public void deviceServicesSendTheirIntents() {
        ShadowActivity activity = shadowOf(app.activity);
        // Drains any activities started earlier, so the checks below see only this test's intents.
        while (activity.getNextStartedActivity() != null) { }
        app.js("nav.showMap('1 Main St');");
        assertNull("no map app: nothing starts", activity.getNextStartedActivity());
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=1+Main+St")), handler());
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234")), handler());
        app.js("nav.showMap('1 Main St'); nav.dialPhoneNumber('5551234'); nav.showEmailDialog('mailto:a@b.c');"
            + " nav.showEmailDialogWithComponents('a@b.c', 'Hi there', 'x&y'); nav.openExternalURL('https://example.org/help');"
            + " nav.goToAppStoreForReview(); nav.exit();");
        List<String> started = new java.util.ArrayList<>();
        for (Intent i; (i = activity.getNextStartedActivity()) != null; )
            started.add(i.getAction() + " " + i.getDataString() + " " + i.getCategories());
        String[][] expected = {
            {Intent.ACTION_VIEW, "geo:0,0?q=1+Main+St"}, {Intent.ACTION_DIAL, "tel:5551234"},
            {Intent.ACTION_SENDTO, "mailto:a@b.c"}, {Intent.ACTION_SENDTO, "mailto:a@b.c?subject=Hi%20there&body=x%26y"},
            {Intent.ACTION_VIEW, "https://example.org/help"}, {Intent.ACTION_VIEW, "market://details?id=com.jalriro.upinventory"}};
        for (String[] e : expected) assertTrue(started.toString(), started.contains(e[0] + " " + e[1] + " null"));
        // exit starts the MAIN action with the HOME category and no data.
        assertTrue(started.toString(), started.contains(Intent.ACTION_MAIN + " null {" + Intent.CATEGORY_HOME + "}"));
        // Seven in all: six intents with data and the home intent, so nothing else was started.
        assertEquals(7, started.size());
    }

    /** The contacts app's data: every row has the one e-mail address. */
    public static class Emails extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, selection and order are ignored, so every lookup gets the same single-row
            // cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[] {"ann@example.org"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test public void pickingAContactSendsItsEmailAddress() {
        // Backs the contacts authority with Emails, so the data URI returned below resolves to its
        // row.
        Robolectric.setupContentProvider(Emails.class, ContactsContract.AUTHORITY);
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        // A handler is registered for the pick intent with the e-mail content type, so the
        // navigator can start it.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(pick, handler());
        app.js("var t = new Page_2.SimpleTable(); t.setItems([]); nav.setChild(t, 'none', {title: 'Share'}, null, null, 's');"
            + " nav.openContactsPage(cb('email'));");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // Returns a contacts data URI as the picker's result; the navigator reads it and sends the
        // address it finds to the callback.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
        app.until(() -> logged("[\"email\",\"ann@example.org\"]"));
    }

    @Test public void prefetchDownloadsThePicturesToTheCacheAndReportsTheQueue() throws Exception {
        // p0's connection always drops; the picture queued behind it still arrives.
        server.setDispatcher(new Dispatcher() {
            // Every /p0.jpg request is cut off once it is read, so that download fails; any other
            // path gets a short body.
            @Override public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/p0.jpg") ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    : new MockResponse().setBody("jpeg");
            }
        });
        app.js("nav.prefetchPictures([{id: 'p0', uri: '" + url("/p0.jpg") + "'}, {id: 'p1', uri: '" + url("/p1.jpg") + "'}]);");
        File cached = new File(app.activity.getCacheDir(), "fullpicture-p1.jpg");
        // p1 arriving shows that the queue moves on after a failed item.
        app.until(cached::exists);
        // The first request the server recorded was still the one for p0.
        assertEquals("/p0.jpg", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertTrue(App.console().toString(), line("[\"nav\",\"picture-download\",") != null);
    }

    @Test public void aPermanentCopyIsMadeInTheFilesDirectory() throws Exception {
        server.enqueue(new MockResponse().setBody("jpeg bytes"));
        app.js("nav.getPermanentURI({id: 'p2', uri: '" + url("/p2.jpg") + "'}, cb('ok'), cb('fail'));");
        app.until(() -> line("[\"ok\",") != null);
        // Strips the JSON array wrapper to leave just the URI string.
        String uri = line("[\"ok\",").replaceAll("^\\[\"ok\",\"(.*)\"\\]$", "$1");
        File copy = new File(Uri.parse(uri).getPath());
        // Permanent copies go to the files directory, not the cache.
        assertEquals(app.activity.getFilesDir(), copy.getParentFile());
        assertTrue(copy.getName(), copy.getName().startsWith("permanent") && copy.getName().endsWith(".jpg"));
        assertEquals("jpeg bytes", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test public void withNetworkAccessOffACopyFailsAndAPrefetchWaitsUntilItIsBackOn() {
        server.enqueue(new MockResponse().setBody("jpeg"));
        app.js("nav.setNetworkAccess({wifi: false});"
            + " nav.getPermanentURI({id: 'p3', uri: '" + url("/p3.jpg") + "'}, cb('ok'), cb('fail'));"
            + " nav.prefetchPictures([{id: 'p4', uri: '" + url("/p4.jpg") + "'}]);");
        // With wifi off, the copy fails without contacting the server, as the request count of
        // zero shows.
        app.until(() -> line("[\"fail\",") != null);
        // The failure message is the app's file-not-found string.
        assertEquals("[\"fail\",\"" + app.activity.getString(R.string.page_camera_error_message_filenotfoundexception) + "\"]",
            line("[\"fail\","));
        assertEquals(0, server.getRequestCount());
        // Turning access back on lets the queued prefetch run without calling prefetchPictures
        // again.
        app.js("nav.setNetworkAccess({wifi: true, mobile_data: true});");
        File cached = new File(app.activity.getCacheDir(), "fullpicture-p4.jpg");
        app.until(cached::exists);
        // One request in all, for p4; the failed copy is not retried.
        assertEquals(1, server.getRequestCount());
    }

    private String ajax(String path) {
        // The wait ends on any new console line, and the method then returns the latest ajax line.
        int before = App.console().size();
        app.js("native_ajax({url: '" + url(path) + "'}, cb('ajax'));");
        app.until(() -> App.console().size() > before);
        return line("[\"ajax\",");
    }

    @Test public void withoutMobileDataRequestsAreSkippedOnMeteredNetworksOnly() {
        server.enqueue(new MockResponse().setBody("ok"));
        app.js("nav.setNetworkAccess({wifi: true, mobile_data: false});");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network without mobile_data the request is never sent, and the callback gets
        // 700, "skipped" and a null body.
        assertEquals("[\"ajax\",700,\"skipped\",null]", ajax("/a"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("[\"ajax\",200,\"OK\",\"ok\"]", ajax("/a"));
        // Only the request made over wifi reached the server.
        assertEquals(1, server.getRequestCount());
    }

    @Test public void analyticsEventsKeepStringAndNumberAttributesOnly() {
        // 10000000000 is beyond the int range, so it must come through as a long; the boolean
        // draft is dropped.
        app.js("nav.fabricCustomAnswersEvent('claim-opened', {kind: 'home', rooms: 3, share: 0.5, bytes: 10000000000, draft: true});");
        List<CustomEvent> events = Answers.getInstance().events;
        CustomEvent event = events.get(events.size() - 1);
        assertEquals("claim-opened", event.name);
        assertEquals("home", event.attributes.get("kind"));
        assertEquals(3, ((Number) event.attributes.get("rooms")).intValue());
        // The fraction is kept as a double.
        assertEquals(0.5, event.attributes.get("share"));
        assertEquals(10000000000L, ((Number) event.attributes.get("bytes")).longValue());
        assertFalse(event.attributes.containsKey("draft"));
    }

    @Test public void documentImportIsAnnouncedToTheNavigatorsHandler() {
        app.js("nav.startDocumentImport();");
        assertTrue(App.console().toString(), logged("[\"nav\",\"begin-document-import\"]"));
    }

    /** The bytes this app has received, as the device counts them. */
    @Implements(TrafficStats.class)
    public static class ShadowReceivedBytes {
        /**
         * Marked volatile so that the test thread's increments are seen by whichever thread
         * samples the counter.
         */
        static volatile long received = 0;
        /**
         * Every uid gets the same count.
         */
        @Implementation protected static long getUidRxBytes(int uid) { return received; }
    }

    @Config(shadows = ShadowReceivedBytes.class)
    @Test public void bandwidthIsSampledWhileARequestIsInFlight() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Holds the answer until released, or for up to 20 s, so the request stays in
                // flight while sampling runs.
                release.await(20, TimeUnit.SECONDS);
                return new MockResponse().setBody("done");
            }
        });
        ConnectionClassManager manager = ConnectionClassManager.getInstance();
        double before = manager.getAverageKBitsPerSecond();
        app.js("native_ajax({url: '" + url("/slow") + "'}, cb('ajax'));");
        // Waits until the server has the request, which puts it in flight, and then idles the app.
        app.until(() -> server.getRequestCount() == 1).idle();
        // the device receives a great deal while the request waits for its answer
        app.until(() -> {
            // Adds 2^45 bytes on each poll, so the sampled rate climbs above the earlier average.
            ShadowReceivedBytes.received += 1L << 45;
            return manager.getAverageKBitsPerSecond() > before;
        });
        // Lets the server answer, so the request can complete.
        release.countDown();
        // The request still completes normally after the sampling.
        app.until(() -> logged("[\"ajax\",200,\"OK\",\"done\"]"));
    }
}
