package com.jalriro.jsenv;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.Jalriro;
import com.jalriro.en8.Thunk;
import com.jalriro.util.JalriroError;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     This is a basic WebSocket client that is used to respond to events from the server.
 * </p>
 *
 * It keeps the connection alive with heartbeats and reconnects with a backoff delay when the
 * socket closes or fails.
 */
public class ChangeStreaming extends WebSocketListener implements Runnable {
    public static final String TAG = "ChangeStreaming";

    private final OkHttpClient client;
    private final JSONObject on_open_message;
    private final String url;
    private final Thunk message_callback;
    private WebSocket socket = null;
    /**
     * Backoff in milliseconds. onOpen resets it to 0, and each retry adds 5000 up to the cap:
     * 5000, 10000, 15000, 15000, and so on.
     */
    private int retry_delay = 0;
    private boolean attempting = false;
    private boolean connected = false;
    /**
     * Starts true so that the first heartbeat tick, which runs immediately after open, sends
     * instead of closing.
     */
    private boolean pongReceived = true;
    private Timer timer = new Timer();

    private static final int MAX_RETRY_DELAY_MS = 15000;
    /**
     * Every constructed instance is added and none is ever removed, so the static start and close
     * methods act on all of them.
     */
    private static final List<ChangeStreaming> changeStreams = new CopyOnWriteArrayList<>();
    private static Timer changeStreamCloseTimer;
    private static final int CHANGESTREAM_CLOSE_DELAY_MS = 60000;
    private static final int CLOSE_GOING_AWAY = 1001;
    private static final int HEARTBEAT_INTERVAL = 10000; // milliseconds

    /**
     * The client sends {"type":"heartbeat"}. onMessage recognises the server's reply by its
     * "event" field instead.
     */
    private static final String HEARTBEAT_MESSAGE;

    static {
        // this is to send to the server to let it know you're still listening
        JSONObject heartbeat = new JSONObject();
        try {
            heartbeat.put("type", "heartbeat");
        } catch (JSONException e) {
            JalriroError.nonfatal(TAG, "Could not create Heartbeat JSON", e);
        }
        HEARTBEAT_MESSAGE = heartbeat.toString();
    }

    /**
     * The 45-second read timeout is longer than the 10-second heartbeat interval, so an open
     * socket keeps receiving heartbeat replies well inside the timeout.
     */
    public ChangeStreaming(@NonNull JSONObject on_open_message, @NonNull String url, @NonNull Thunk message_callback) {
        this.client = new OkHttpClient.Builder()
                .readTimeout(45, TimeUnit.SECONDS)
                .build();
        this.on_open_message = on_open_message;
        this.url = url;
        this.message_callback = message_callback;
        final ChangeStreaming self = this;
        // When network access is disabled, the socket is closed. The resulting close or failure
        // callback then schedules a retry, and that retry waits in run() until access is enabled
        // again.
        EventLoop.getNetworkAccessManager().onDisable(() -> self.closeSocket());
        run();
        changeStreams.add(this);
    }

    // This is also invoked after the retry delay once the socket has closed.
    @Override
    public void run() {
        // Only one onEnableOneshot callback may be pending at a time. The flag is cleared when it
        // fires, even if no socket is opened.
        if (attempting) {
            Log.i(TAG, "already trying to connect, stop");
            return;
        }
        attempting = true;
        final ChangeStreaming self = this;
        EventLoop.getNetworkAccessManager().onEnableOneshot(() -> {
            self.attempting = false;
            Jalriro activity = EventLoop.getActivity();
            // In the background no socket is opened and no retry is scheduled, so
            // startChangeStreams must restart this instance later.
            if (activity == null || !activity.in_foreground) {
                return;
            }
            // here we open up the WebSocket.
            Request request = new Request.Builder().url(url).build();
            Log.i(TAG, "creating new client: " + url);
            client.newWebSocket(request, ChangeStreaming.this);
        });
    }

    @Override
    public void onOpen(@NonNull WebSocket socket, @NonNull Response response) {
        this.socket = socket;
        this.retry_delay = 0;
        this.pongReceived = true;
        Log.i(TAG, "client opened, sending initial message");
        if (!socket.send(on_open_message.toString())) {
            Log.e(TAG, "couldn't send initial message");
            closeSocket();
            return;
        }
        // Each open gets a fresh timer because onClosing cancels the previous one, and a cancelled
        // Timer cannot be scheduled again.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // copy the field locally because it could be cleared by another thread
                // while this function runs
                WebSocket localSocket = ChangeStreaming.this.socket;
                // A tick sends a heartbeat and clears pongReceived. If the next tick, 10 s later,
                // still sees false, no reply arrived and the socket is closed.
                if (pongReceived && localSocket != null) {
                    // If socket.send fails to send and returns false, this means that the
                    // message was dropped and is not queued onto the socket buffer.
                    // It's good practice to close the socket in this scenario.
                    if (localSocket.send(HEARTBEAT_MESSAGE)) {
                        pongReceived = false;
                    } else {
                        Log.e(TAG, "Could not send client heartbeat");
                        closeSocket();
                    }
                } else {
                    Log.e(TAG, "Missed a pong from the server! Closing websocket.");
                    closeSocket();
                }
            }
        }, 0, HEARTBEAT_INTERVAL);
    }

    @Override
    public void onFailure(@NonNull WebSocket socket, @NonNull Throwable t, @Nullable Response response) {
        Log.e(TAG, "WebSocket Failure", t);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        retryConnection();
    }

    @Override
    public void onMessage(@NonNull WebSocket socket, @NonNull String text) {
        if (!connected) {
            Log.i(TAG, "client connected!");
            connected = true;
        }
        try {
            JSONObject message = new JSONObject(text);
            String event = message.getString("event");
            if (event.equals("heartbeat")) {
                // A message without an "event" field throws here and is only logged. It still
                // reaches the callback below.
                pongReceived = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Websocket message received is not JSON: " + text, e);
        }
        // Every message, including heartbeat replies and non-JSON text, is forwarded to the JS
        // callback.
        EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, message_callback, text);
    }

    @Override
    public void onMessage(@NonNull WebSocket socket, @NonNull ByteString bytes) {
        // Binary frames reach the callback decoded as UTF-8 text.
        onMessage(socket, bytes.utf8());
    }

    @Override
    public void onClosed(@NonNull WebSocket socket, int code, @NonNull String reason) {
        // Reuses onClosing to stop the heartbeat timer before scheduling the reconnect.
        onClosing(socket, code, reason);
        retryConnection();
    }

    @Override
    public void onClosing(@NonNull WebSocket socket, int code, @NonNull String reason) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Close any active socket
     */
    private void closeSocket() {
        if (socket != null) {
            // This only starts the close. The later onClosed or onFailure call is what schedules
            // the reconnect. The null also marks this instance for startChangeStreams.
            socket.close(CLOSE_GOING_AWAY, null);
            socket = null;
        }
    }

    /**
     * When the socket is closed due to failure, add a backoff delay before reconnecting.
     *
     * Each time a failure occurs, the reconnect delay increases up to a maximum of MAX_RETRY_DELAY_MS.
     */
    private void retryConnection() {
        connected = false;
        this.retry_delay = Math.min(this.retry_delay + 5000, MAX_RETRY_DELAY_MS);
        Log.i(TAG, "socket closed, going to retry in " + this.retry_delay + "ms");
        // run() executes on the JS thread after the delay and waits for network access.
        EventLoop.runOnJsThread(this, this.retry_delay);
    }

    /**
     * Close all connections after CHANGESTREAM_CLOSE_DELAY_MS.
     */
    public static void closeChangeStreams() {
        // Calling this again restarts the 60-second countdown instead of stacking timers.
        cancelChangeStreamCloseTimer();
        changeStreamCloseTimer = new Timer();
        changeStreamCloseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (ChangeStreaming changeStream : changeStreams) {
                    changeStream.closeSocket();
                }
            }
        }, CHANGESTREAM_CLOSE_DELAY_MS);
    }

    /**
     * Restart connections that have no open socket.
     */
    public static void startChangeStreams() {
        // Returning within 60 s cancels the pending close, so the open sockets are kept.
        cancelChangeStreamCloseTimer();
        for (ChangeStreaming changeStream : changeStreams) {
            if (changeStream.socket == null) {
                // run() returns immediately if a connection attempt is already pending.
                changeStream.run();
            }
        }
    }

    /**
     * Cancel the pending timer that would close the connections
     */
    private static void cancelChangeStreamCloseTimer() {
        if (changeStreamCloseTimer != null) {
            changeStreamCloseTimer.cancel();
            changeStreamCloseTimer = null;
        }
    }
}
