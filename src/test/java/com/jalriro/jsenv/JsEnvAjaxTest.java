/*
 * Drives native_ajax from the app's JS against a MockWebServer on loopback. Each test enqueues
 * responses, and ajax() runs the call and waits for the callback's [code, message, body] JSON
 * line. received() then returns the recorded request for checks on method, path, headers and body.
 * The tests cover query encoding and the versioned User-Agent, form and raw bodies, multipart and
 * whole-file uploads, and the failure codes. The server starts before the app and is shut down
 * after it.
 */
package com.jalriro.jsenv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalriro.App;

import android.net.Uri;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** C5 (the User-Agent sent) and C7: native_ajax from the JS against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class JsEnvAjaxTest {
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

    /** Calls native_ajax with the params and returns what its callback received, as JSON. */
    private String ajax(String params) {
        // The console size is taken first, so waiting for one more line catches this call's
        // callback rather than earlier output; that line is then the last.
        int before = App.console().size();
        app.js("native_ajax(" + params + ", function (code, message, body) {"
            + " console.log(JSON.stringify([code, message, body])); });");
        app.until(() -> App.console().size() > before);
        List<String> lines = App.console();
        return lines.get(lines.size() - 1);
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private RecordedRequest received() throws InterruptedException {
        // takeRequest with a 5 s limit returns null when nothing arrives, so a missing request
        // fails the next assertion instead of blocking.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test public void getSendsQueryHeadersAndTheVersionedUserAgent() throws Exception {
        // The revision set here must appear in the User-Agent right after the app version,
        // separated by a colon.
        app.js("setJalriroVersion({revision: 'r9f', api: 'v3'});");
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        assertEquals("[200,\"OK\",\"{\\\"ok\\\":1}\"]",
            ajax("{type: 'GET', url: '" + url("/items") + "', data: {q: 'a b', n: 2}, headers: {'X-Who': 'café'}}"));
        RecordedRequest r = received();
        // The data object becomes the query in key order, with the space in 'a b' encoded as %20
        // rather than '+'.
        assertEquals("/items?q=a%20b&n=2", r.getPath());
        // The non-ASCII character in the header value arrives as an underscore.
        assertEquals("caf_", r.getHeader("X-Who"));
        // Only the prefix is compared, because the text after 'Android ' depends on the device
        // release.
        assertTrue(r.getHeader("User-Agent"), r.getHeader("User-Agent").startsWith("JalriroAndroid/4.1.14:r9f (Android "));
    }

    @Test public void putPostAndDeleteSendTheirBodiesAndPassOnAnyStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
        // A 201 reaches the callback with message 'OK'; object data on POST goes as a form-encoded
        // body, again with %20 for the space.
        assertEquals("[201,\"OK\",\"made\"]", ajax("{type: 'POST', url: '" + url("/a") + "', data: {name: 'x y', n: 1}}"));
        RecordedRequest post = received();
        assertEquals("name=x%20y&n=1", post.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", post.getHeader("Content-Type"));

        server.enqueue(new MockResponse().setBody(""));
        // String data with an explicit contentType is sent unchanged, with that Content-Type
        // header.
        ajax("{type: 'PUT', url: '" + url("/a/1") + "', data: '{\"k\":1}', contentType: 'application/json; charset=utf-8'}");
        RecordedRequest put = received();
        assertEquals("PUT", put.getMethod());
        assertEquals("{\"k\":1}", put.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", put.getHeader("Content-Type"));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        // A 404 is passed on with message 'Client Error' and its body, not reported as a failure.
        assertEquals("[404,\"Client Error\",\"gone\"]", ajax("{type: 'DELETE', url: '" + url("/a/1") + "'}"));
        assertEquals("DELETE /a/1 HTTP/1.1", received().getRequestLine());
    }

    @Test public void filesGoAsMultipartFormOrAsTheWholeBody() throws Exception {
        File pdf = new File(app.activity.getCacheDir(), "report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        server.enqueue(new MockResponse());
        // A file without a multipart flag is sent as multipart form data: a 'file' part typed
        // application/pdf from the .pdf extension, plus one part for each data field.
        ajax("{type: 'POST', url: '" + url("/upload") + "', file: '" + Uri.fromFile(pdf) + "', data: {claim: '7'}}");
        RecordedRequest multipart = received();
        String body = multipart.getBody().readUtf8();
        assertTrue(multipart.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(body, body.contains("form-data; name=\"file\"; filename=\"report.pdf\"\r\nContent-Type: application/pdf"));
        assertTrue(body, body.contains("%PDF-1.4"));
        assertTrue(body, body.contains("form-data; name=\"claim\"\r\nContent-Length: 1\r\n\r\n7"));

        File sheet = new File(app.activity.getCacheDir(), "rooms.xlsx");
        Files.write(sheet.toPath(), "PK-sheet".getBytes());
        server.enqueue(new MockResponse());
        // multipart: false sends the file bytes as the entire body, with the Content-Type taken
        // from the .xlsx extension.
        ajax("{type: 'PUT', url: '" + url("/sheet") + "', file: '" + Uri.fromFile(sheet) + "', multipart: false}");
        RecordedRequest whole = received();
        assertEquals("PK-sheet", whole.getBody().readUtf8());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", whole.getHeader("Content-Type"));
    }

    @Test public void failuresComeBackWithTheirCodes() throws Exception {
        // Array data on POST fails with 'parsererror' and PATCH fails with 'error'; both give a
        // null code and a null body.
        assertEquals("[null,\"parsererror\",null]", ajax("{type: 'POST', url: '" + url("/a") + "', data: [1, 2]}"));
        assertEquals("[null,\"error\",null]", ajax("{type: 'PATCH', url: '" + url("/a") + "'}"));
        int closed;
        // Binding port 0 and then closing the socket yields a port that is normally free, so
        // connecting to it is refused; the test expects that I/O failure to be reported as
        // 'timeout'.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals("an I/O failure", "[null,\"timeout\",null]", ajax("{url: 'http://127.0.0.1:" + closed + "/x'}"));

        // Once wifi access is turned off, the call returns 700 'skipped', and the zero request
        // count shows that nothing was sent.
        app.js("Page_2.getNavigator().setNetworkAccess({wifi: false});");
        assertEquals("[700,\"skipped\",null]", ajax("{type: 'GET', url: '" + url("/a") + "'}"));
        assertEquals(0, server.getRequestCount());
    }
}
