/*
 * Runs the JS file services of the started app against a MockWebServer and the activity's cache
 * dir. The tests cover uploads to a signed blob URL, a ZipFile built from a string and files, and
 * a download cache that serves two concurrent requests for one file with one fetch. They also
 * cover opening, emailing and sharing cached files through a content URI. Helpers write fixture
 * files into the cache dir and read JS results from the last console lines.
 */
package com.jalriro.jsenv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.jalriro.App;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** C8, C10, C11: the Azure blob upload, the zip builder and the download cache, from the JS. */
@RunWith(RobolectricTestRunner.class)
public class JsEnvFilesTest {
    private App app;
    private MockWebServer server;

    @Before public void start() throws IOException {
        server = new MockWebServer();
        server.start();
        app = App.start();
    }

    @After public void stop() throws IOException {
        app.close();
        server.shutdown();
    }

    private String last() {
        List<String> lines = App.console();
        return lines.get(lines.size() - 1);
    }

    /**
     * Writes the text as UTF-8 into the cache dir, replacing any file of that name, and returns
     * the file.
     */
    private File file(String name, String text) throws IOException {
        File f = new File(app.activity.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Uploads the file as the JS does and returns what reached the JS: "uploaded" or "failed <code>". */
    private String upload(File f) {
        int before = App.console().size();
        // The blob URL points at the mock server, with account, container and file name in the
        // path and a fixed signed query; the later checks compare only the path prefix.
        String blob = server.url("/devstoreaccount1/uploads/" + f.getName()) + "?sv=2019-02-02&sr=b&sig=c2ln";
        // The error callback comes first and logs the code, and the success callback logs
        // 'uploaded'; 'image/jpeg' and 'room.jpg' are sent as the blob content type and filename
        // headers.
        app.js("EnFileManager.uploadFileToAzure('" + blob + "', '" + Uri.fromFile(f) + "', 'image/jpeg', 'room.jpg',"
            + " function (code) { console.log('failed ' + code); }, function () { console.log('uploaded'); });");
        app.until(() -> App.console().size() > before);
        return last();
    }

    @Test public void azureUploadPutsTheFileToTheBlobUrl() throws Exception {
        // A 201 with ETag and Last-Modified is the success reply, so the JS must report
        // 'uploaded'.
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("ETag", "\"0x8D\"")
            .setHeader("Last-Modified", "Wed, 01 Jan 2020 00:00:00 GMT"));
        assertEquals("uploaded", upload(file("p1.jpg", "jpeg bytes")));
        RecordedRequest put = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("nothing reached the blob URL", put);
        assertEquals("PUT", put.getMethod());
        // Only the prefix is compared, since the signed query follows the path.
        assertTrue(put.getPath(), put.getPath().startsWith("/devstoreaccount1/uploads/p1.jpg?"));
        assertEquals("jpeg bytes", put.getBody().readUtf8());
        // The file name argument travels as blob metadata and the content type as the blob's
        // content-type header, alongside the raw bytes.
        assertEquals("room.jpg", put.getHeader("x-ms-meta-filename"));
        assertEquals("image/jpeg", put.getHeader("x-ms-blob-content-type"));
    }

    @Test public void azureFailuresGiveTheServiceStatusOr700WhenOffline() throws Exception {
        // The service's 403 is passed to the error callback unchanged.
        server.enqueue(new MockResponse().setResponseCode(403));
        assertEquals("failed 403", upload(file("p2.jpg", "x")));
        // With network access off the second upload fails with 700 and sends nothing, so the
        // server count stays at the 1 from the 403 upload.
        app.js("Page_2.getNavigator().setNetworkAccess({wifi: false});");
        assertEquals("failed 700", upload(file("p3.jpg", "x")));
        assertEquals(1, server.getRequestCount());
    }

    @Test public void zipHoldsTheStoredStringAndFile() throws Exception {
        File photo = file("photo.jpg", "photo bytes");
        // storeFile on a missing path returns false and adds no entry, so the zip holds two
        // entries; the second-to-last line holds the three results and the last line holds the
        // file URI that close() returns.
        app.js("var z = new ZipFile();"
            + "var r = [z.storeString('notes/readme.txt', 'héllo'), z.storeFile('pics/photo.jpg', '" + Uri.fromFile(photo) + "'),"
            + " z.storeFile('pics/none.jpg', 'file:///no/such.jpg')];"
            + "console.log(JSON.stringify(r)); console.log(z.close());");
        List<String> lines = App.console();
        assertEquals("[true,true,false]", lines.get(lines.size() - 2));
        File zip = new File(URI.create(last()));
        // Only the 'recovery' prefix and the .zip suffix are fixed, and the middle of the name is
        // not checked.
        assertTrue(zip.getName(), zip.getName().startsWith("recovery") && zip.getName().endsWith(".zip"));
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            assertEquals(2, z.size());
            // The entry is compared as bytes against the UTF-8 encoding, so the accented character
            // checks that the string is stored as UTF-8.
            assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), z.getInputStream(z.getEntry("notes/readme.txt")).readAllBytes());
            assertEquals("photo bytes", new String(z.getInputStream(z.getEntry("pics/photo.jpg")).readAllBytes()));
        }
        // delete() on the JS object removes the zip file that close() wrote.
        app.js("z.delete();");
        assertFalse(zip.exists());
    }

    @Test public void downloadsLandInTheCacheOnceEvenWhenAskedTwiceAtOnce() throws Exception {
        // The 300 ms body delay keeps the first download in flight while the second call is made,
        // so the second must join it.
        server.enqueue(new MockResponse().setBody("report body").setBodyDelay(300, TimeUnit.MILLISECONDS));
        // cb logs only after both calls have called back, printing both results together.
        app.js("var done = [];"
            + "function cb(ok) { done.push(ok); if (done.length == 2) console.log(JSON.stringify(done)); }"
            + "EnFileManager.downloadFile('" + server.url("/r.pdf") + "', 'u1', 'report.pdf', cb);"
            + "EnFileManager.downloadFile('" + server.url("/r.pdf") + "', 'u1', 'report.pdf', cb);");
        app.until(() -> App.console().contains("[true,true]"));
        File cached = new File(app.activity.getCacheDir(), "download_cache/u1/report.pdf");
        assertEquals("report body", new String(Files.readAllBytes(cached.toPath())));
        // A single request proves that the two calls shared one fetch.
        assertEquals(1, server.getRequestCount());
    }

    @Test public void cachedFilesOpenAndShareThroughTheFileProvider() throws Exception {
        // The file is placed straight into the cache layout, so no download is needed before
        // viewing or sending it.
        File dir = new File(app.activity.getCacheDir(), "download_cache/u2");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "report.pdf").toPath(), "pdf".getBytes());
        // The expected content URI is the file provider authority followed by the file's path
        // under the cache dir.
        String content = "content://com.jalriro.upinventory.internal.fileprovider/download_cache/u2/report.pdf";

        // With no activity resolving ACTION_VIEW for application/pdf, viewFile returns false and
        // starts nothing.
        app.js("console.log(EnFileManager.viewFile('u2', 'report.pdf', 'application/pdf'));");
        assertEquals("no viewer", "false", last());
        // Registering a viewer with a VIEW filter for the PDF type lets the same call resolve and
        // return true.
        ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("application/pdf");
        pm.addIntentFilterForActivity(viewer, view);
        app.js("console.log(EnFileManager.viewFile('u2', 'report.pdf', 'application/pdf'));");
        assertEquals("true", last());
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(content, opened.getData().toString());
        // The read grant flag lets the viewer open the content URI of a file it does not own.
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The mail component is registered for both SEND of message/rfc822 and SENDTO mailto, so
        // it can handle the email intent.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("message/rfc822");
        pm.addIntentFilterForActivity(mail, send);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, mailto);
        // The arguments are recipient, cache folder, file name, body and subject, as the extras
        // checked below show.
        app.js("console.log(EnFileManager.emailToPolicyholder('pat@example.com', 'u2', 'report.pdf', 'Body', 'Your report'));");
        assertEquals("true", last());
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        // The email is wrapped in a chooser; the inner intent is pinned to the mail package and
        // attaches the file as EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail", email.getPackage());
        assertArrayEquals(new String[]{"pat@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Your report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(content, email.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        app.js("console.log(EnFileManager.shareFileViaEmail('u2', 'report.pdf', 'Body', 'Shared'));");
        assertEquals("true", last());
        // shareFileViaEmail also goes through a chooser, but its inner intent names no package,
        // and its last argument is the subject.
        Intent shared = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(null, shared.getPackage());
        assertEquals("Shared", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
