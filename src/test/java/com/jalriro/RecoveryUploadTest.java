/*
 * Drives the recovery page against a local MockWebServer over HTTPS. Setup makes a certificate
 * with keytool, serves TLS with it, and points the JVM trust-store properties at the same file. It
 * also installs a default ProxySelector that routes the recovery host through the server, which
 * answers CONNECT by switching to TLS. The dispatcher records every tunnelled request in uploads
 * and refuses the first `failures` of them with 500, so each test sets failures before starting
 * the page. restore puts back the proxy selector and properties and shuts the server down.
 */
package com.jalriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.jalriro.page.internal.RecoveryModePage;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Job A12: the direct-upload recovery. Its URL base (https://recovery.example) is fixed in code, so
 * the device's own settings lead it to the local server: a system proxy (what OkHttp's default
 * client follows) and a trust store holding the local server's certificate for that name.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecoveryUploadTest {
    /**
     * Every system property that setup may change, listed in the same order as saved; setup checks
     * index 3 (http.agent) to see whether a value already existed.
     */
    private static final String[] PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType", "http.agent"};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Written from the server's dispatcher thread and read from the test thread, hence a
     * copy-on-write list; CONNECT requests are never added.
     */
    private final List<RecordedRequest> uploads = new CopyOnWriteArrayList<>();
    /**
     * Number of leading uploads answered 500; with 1, the first request sees size 1 <= 1 and gets
     * 500, and the second sees 2 and gets 200.
     */
    private int failures = 0;
    /**
     * Earlier values of PROPERTIES, where null means unset, so restore clears the property instead
     * of setting it.
     */
    private final String[] saved = new String[PROPERTIES.length];
    private ProxySelector savedSelector;

    @Before public void recoveryServer() throws Exception {
        File store = new File(tmp.getRoot(), "recovery.p12");
        // Makes a self-signed RSA key whose CN and DNS SAN both name the recovery host, so
        // hostname checks pass; the same PKCS12 file later serves as the client's trust store.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "recovery", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=recovery.example",
                "-ext", "SAN=dns:recovery.example", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // Drains the merged output before waitFor so keytool cannot block on a full pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server side only needs its key; null trust managers and null randomness select the
        // provider defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        // True makes the server treat a connection as plain HTTP until a response with the upgrade
        // policy, so the client's CONNECT is answered before TLS starts.
        server.useHttps(tls.getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (request.getMethod().equals("CONNECT")) {
                    // Answering CONNECT with this policy switches the same socket to TLS, and the
                    // request that then arrives through the tunnel is treated as an upload.
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                uploads.add(request);
                // The size already counts this request, so the first `failures` requests get 500
                // and later ones get 200.
                return new MockResponse().setResponseCode(uploads.size() <= failures ? 500 : 200);
            }

            // The server asks peek for the next response's policy while it is still tunnelling;
            // reporting the upgrade policy lets the tunnel end after the CONNECT exchange.
            @Override public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        // Only HTTP/1.1 is offered, so no HTTP/2 is negotiated on the TLS connection.
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        // Port 0 takes any free port, which the proxy selector reads back through getPort.
        server.start(0);

        // Captured before any of them are overwritten, so restore can return each one to its
        // earlier state.
        for (int i = 0; i < PROPERTIES.length; i++) saved[i] = System.getProperty(PROPERTIES[i]);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Set only when absent; the first test compares the User-Agent header with whatever value
        // this property holds.
        if (saved[3] == null) System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        savedSelector = ProxySelector.getDefault();
        // Sends only the recovery host through the local server as an HTTP proxy, and every other
        // URI goes direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return Collections.singletonList("recovery.example".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHostName(), server.getPort()))
                        : Proxy.NO_PROXY);
            }

            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After public void restore() throws IOException {
        ProxySelector.setDefault(savedSelector);
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (saved[i] == null) System.clearProperty(PROPERTIES[i]);
            else System.setProperty(PROPERTIES[i], saved[i]);
        }
        server.shutdown();
    }

    /**
     * Polls every 20 ms, running the main looper's due tasks each round so work posted from
     * background threads reaches the UI, and fails after 30 seconds.
     */
    private static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); App.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Waits for a dialog that is not previous, clicks the given button, and then idles the looper
     * so work posted by the click runs; the returned dialog lets the next call wait past it.
     */
    private static AlertDialog answer(Dialog previous, int button) {
        until(() -> ShadowAlertDialog.getLatestDialog() != previous && ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String text(RecoveryModePage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    // A12: Settings asks for a recovery; after "yes" every file is uploaded, then the app starts again.
    @Test public void recoveryUploadsEveryFileThenRelaunches() throws Exception {
        App app = App.start();
        File photo = new File(app.activity.getFilesDir(), "claims/photo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        // Opens the settings page through the app's JS bridge, so directUploadRecovery can then be
        // called on it.
        app.js("var settings = new Page_2.SettingsSimpleTable(); "
                + "Page_2.getNavigator().setChild(settings, 'none', {title: 'Settings'}, null, null, 'settings');");
        app.js("settings.directUploadRecovery('tok3n');");
        // The recovery call only fires an intent, so the page is built from that same intent to
        // receive its data.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(RecoveryModePage.class.getName(), started.getComponent().getClassName());

        ActivityController<RecoveryModePage> controller = Robolectric.buildActivity(RecoveryModePage.class, started).setup();
        RecoveryModePage page = controller.get();
        // The first dialog asks to start, and the second one, waited for past it, reports the end.
        AlertDialog start = answer(null, AlertDialog.BUTTON_POSITIVE);
        AlertDialog done = answer(start, AlertDialog.BUTTON_POSITIVE);
        assertEquals(page.getString(R.string.page_recovery_finished), shadowOf(done).getMessage().toString());

        // The first upload's header gives the total, and the recorded count must equal it.
        int total = Integer.parseInt(uploads.get(0).getHeader("X-Jalriro-Recovery-Total"));
        assertEquals(total, uploads.size());
        assertEquals(page.getString(R.string.page_recovery_successes, total), text(page, R.id.page_recovery_successes));
        RecordedRequest upload = null;
        // Matches on the path's end, the file's absolute path, and the last match wins.
        for (RecordedRequest r : uploads) if (r.getPath().endsWith(photo.getAbsolutePath())) upload = r;
        assertNotNull(upload);
        assertEquals("POST", upload.getMethod());
        assertTrue(upload.getPath(), upload.getPath().matches("/api/v6/recovery/a1b2c3-\\d+" + photo.getAbsolutePath()));
        // The Host header still names the recovery host even though the socket reached the local
        // server through the proxy.
        assertEquals("recovery.example", upload.getHeader("Host"));
        assertEquals("Token token=\"tok3n\", coverage=\"none\"", upload.getHeader("Authorization"));
        assertEquals(System.getProperty("http.agent"), upload.getHeader("User-Agent"));
        assertEquals("jpeg", upload.getBody().readUtf8());
        // The app's local-storage database files are uploaded as well.
        assertTrue(uploads.stream().anyMatch(r -> r.getPath().contains("/databases/localstorage")));

        // After the done dialog, the page relaunches the app in a new task and finishes itself.
        Intent relaunch = shadowOf(page).getNextStartedActivity();
        assertEquals(Jalriro.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        app.close();
    }

    // A12: a refused upload is shown and retried until it succeeds.
    @Test public void failedUploadIsShownAndRetried() throws Exception {
        // One refusal followed by a success, so both requests carry the same path and both the
        // failed and the success counters read 1.
        failures = 1;
        ActivityController<RecoveryModePage> controller = startWithOneFile();
        RecoveryModePage page = controller.get();
        // The inner call accepts the start dialog, and the outer call waits for the done dialog
        // after it.
        answer(answer(null, AlertDialog.BUTTON_POSITIVE), AlertDialog.BUTTON_POSITIVE);

        assertEquals(2, uploads.size());
        assertEquals(uploads.get(0).getPath(), uploads.get(1).getPath());
        assertTrue(text(page, R.id.page_recovery_messages).contains("Error 500: Server Error"));
        assertEquals(page.getString(R.string.page_recovery_failed, 1), text(page, R.id.page_recovery_failed));
        assertEquals(page.getString(R.string.page_recovery_successes, 1), text(page, R.id.page_recovery_successes));
        controller.pause().stop().destroy();
    }

    // A12: a rotation keeps one start dialog, and an upload that ends in the background shows its done dialog on return.
    @Test public void aRotationKeepsOneStartDialogAndDoneWaitsForTheReturn() throws Exception {
        failures = 1;
        ActivityController<RecoveryModePage> controller = startWithOneFile();
        // Recreating the activity stands for a rotation; only one fragment afterwards means the
        // start dialog was not added twice.
        controller.recreate();
        RecoveryModePage page = controller.get();
        assertEquals(1, page.getSupportFragmentManager().getFragments().size());
        AlertDialog start = answer(null, AlertDialog.BUTTON_POSITIVE);
        // Stops the activity while the run still needs a retry after its refused first upload.
        controller.pause().stop();
        // The done dialog's fragment is added while the activity is stopped, and it is answered
        // only after the resume.
        until(() -> page.getSupportFragmentManager().findFragmentByTag("DoneDialog") != null);
        controller.start().resume();
        answer(start, AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
    }

    // A12: leaving the page stops the retries of a refused upload.
    @Test public void aDestroyedPageStopsRetrying() throws Exception {
        // Every upload is refused, so the page would keep retrying.
        failures = Integer.MAX_VALUE;
        ActivityController<RecoveryModePage> controller = startWithOneFile();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        until(() -> !uploads.isEmpty());
        controller.pause().stop().destroy();
        int sent = uploads.size();
        App.sleep(3000);
        // Allows one request that was already in flight at destroy time; any more within 3 seconds
        // means the retries continued.
        assertTrue(uploads.size() + " after " + sent, uploads.size() <= sent + 1);
    }

    /**
     * Grants INTERNET, writes one small file in the files directory, and starts the page with a
     * token passed as a query parameter of the intent data.
     */
    private static ActivityController<RecoveryModePage> startWithOneFile() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "one.jpg").toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        return Robolectric.buildActivity(RecoveryModePage.class,
                new Intent(RuntimeEnvironment.getApplication(), RecoveryModePage.class).setData(Uri.parse("?token=t"))).setup();
    }

    // A12: without a token the page only shows the error; no dialog, no upload.
    @Test public void missingTokenShowsTheError() {
        // The intent carries no data, so no token reaches the page.
        ActivityController<RecoveryModePage> controller = Robolectric.buildActivity(RecoveryModePage.class,
                new Intent(RuntimeEnvironment.getApplication(), RecoveryModePage.class)).setup();
        assertTrue(text(controller.get(), R.id.page_recovery_messages).startsWith("ERROR: Missing token"));
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(uploads.isEmpty());
        controller.pause().stop().destroy();
    }
}
