/*
 * Tests the JS ChangeStreaming object against a MockWebServer that upgrades each connection to a
 * websocket. The server listener records events in seen and hands each open socket to the test
 * through sockets. next() polls seen while idling the app, so JS timers and callbacks keep running
 * during the wait. One test checks the open message, the heartbeat, and that text and binary
 * frames reach the JS callback. The other checks that an unanswered heartbeat closes the socket
 * with 1001 and that the stream reconnects and resubscribes.
 */
package com.jalriro.jsenv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalriro.App;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** C9: change streams from the JS over a websocket to a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class JsEnvChangeStreamTest {
    private App app;
    private MockWebServer server;
    /** What the server saw, in order: "open", each text frame, "closing <code>". */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();

    @Before public void start() throws IOException {
        server = new MockWebServer();
        server.start();
        app = App.start();
        // the host's connectivity state, which Android keeps sticky for new receivers
        app.activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A stream lives as long as the process, which here hosts the later tests' app starts too: the
     * streams made here are dropped so that those starts don't revive them without a JS runtime.
     */
    @After public void stop() throws Exception {
        app.close();
        server.shutdown();
        // The field is static, so it is read with a null target; getDeclaredField throws if the
        // field is missing, failing the teardown.
        Field streams = ChangeStreaming.class.getDeclaredField("changeStreams");
        streams.setAccessible(true);
        ((List<?>) streams.get(null)).clear();
    }

    /**
     * answersHeartbeats decides whether this connection replies to the JS heartbeat; false lets
     * the client's heartbeat wait run out.
     */
    private MockResponse socket(boolean answersHeartbeats) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                seen.add("open");
                sockets.add(ws);
            }

            @Override public void onMessage(WebSocket ws, String text) {
                seen.add(text);
                // Only the exact heartbeat JSON gets a reply, and the reply is an ordinary frame
                // that the JS forwards to its callback.
                if (answersHeartbeats && text.equals("{\"type\":\"heartbeat\"}")) ws.send("{\"event\":\"heartbeat\"}");
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) {
                seen.add("closing " + code);
                // The code the client closed with is recorded first, and then the server completes
                // the close with 1000.
                ws.close(1000, null);
            }
        });
    }

    private void openStream() {
        // The ws: URL is built from the server's http URL; the first argument is the message sent
        // on open, and the callback logs each frame with a 'frame ' prefix.
        app.js("var stream = new ChangeStreaming({type: 'subscribe', claim: 7}, '"
            + server.url("/changes").toString().replace("http:", "ws:") + "',"
            + " function (text) { console.log('frame ' + text); });");
    }

    private String next(int seconds) throws InterruptedException {
        // Waits in 200 ms polls with idle() between them; on timeout it returns a descriptive
        // string, so assertEquals shows what never arrived.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            app.idle();
            String s = seen.poll(200, TimeUnit.MILLISECONDS);
            if (s != null) return s;
        }
        return "nothing in " + seconds + " s";
    }

    @Test public void theStreamSendsItsOpenMessageAndHeartbeatAndForwardsFrames() throws Exception {
        server.enqueue(socket(true));
        openStream();
        assertEquals("open", next(10));
        assertEquals("{\"type\":\"subscribe\",\"claim\":7}", next(5));
        assertEquals("{\"type\":\"heartbeat\"}", next(5));
        WebSocket socket = sockets.take();
        socket.send("{\"event\":\"claim-changed\",\"id\":7}");
        // A binary frame holding UTF-8 JSON must also reach the JS callback as text.
        socket.send(okio.ByteString.encodeUtf8("{\"event\":\"claim-changed\",\"id\":8}"));
        // The server's heartbeat reply from the listener must also have been forwarded to the JS.
        app.until(() -> App.console().contains("frame {\"event\":\"claim-changed\",\"id\":7}")
            && App.console().contains("frame {\"event\":\"claim-changed\",\"id\":8}")
            && App.console().contains("frame {\"event\":\"heartbeat\"}"));
    }

    @Test public void aMissedHeartbeatClosesTheSocketAndTheStreamReconnects() throws Exception {
        // The first connection ignores heartbeats and the reconnect answers them, so only the
        // first socket gets closed.
        server.enqueue(socket(false));
        server.enqueue(socket(true));
        openStream();
        assertEquals("open", next(10));
        assertEquals("{\"type\":\"subscribe\",\"claim\":7}", next(5));
        assertEquals("{\"type\":\"heartbeat\"}", next(5));
        // The 15 s bound allows the heartbeat wait plus polling slack before the close code
        // appears.
        assertEquals("no reply within the 10 s heartbeat", "closing 1001", next(15));
        assertEquals("reopened after 5 s", "open", next(15));
        assertEquals("{\"type\":\"subscribe\",\"claim\":7}", next(5));
    }
}
