/*
 * Reports the device's push token and acknowledged events. Each entry point passes a path and
 * alternating name and value arguments to post. post keeps the application context and queues a
 * task on one shared worker. That task builds a JSON object starting with deviceId, POSTs it with
 * 10-second timeouts and reads the response code. Tasks run one at a time in the order queued. Any
 * exception or response status is discarded, and callers never learn the outcome.
 */
package com.jalriren.android;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reports this device's push token and acknowledged push events to the app's push API. Requests
 * run on one worker thread; a failed request is dropped.
 */
final class PushRegistration {
    private static final String PUSH_API_URL = "https://app-api.example/push";
    /**
     * One thread for the process, so register, unregister and ack requests reach the server in
     * call order; PushTest relies on this for acknowledgement order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PushRegistration() {
    }

    static void onRegistered(Context context, String token) {
        post(context, "/register",
                "token", token,
                "model", DeviceIdentity.model(),
                "fingerprint", DeviceIdentity.clientFingerprint(context));
    }

    static void onUnregistered(Context context, String token) {
        post(context, "/unregister", "token", token);
    }

    static void acknowledge(Context context, long eventId, String type) {
        post(context, "/ack", "eventId", eventId, "type", type);
    }

    /** Sends deviceId and the given name and value pairs as one JSON object. */
    private static void post(Context context, String path, Object... fields) {
        // The queued task holds the application context, not the calling Service or Activity.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject().put("deviceId", DeviceIdentity.deviceId(appContext));
                // Arguments alternate name and value, so i steps by two. For example,
                // acknowledge(ctx, 4, "wake") gives {"deviceId":…, "eventId":4, "type":"wake"}. A
                // repeated name overwrites the earlier value.
                for (int i = 0; i < fields.length; i += 2) {
                    body.put((String) fields[i], fields[i + 1]);
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(PUSH_API_URL + path).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body length is known up front, so it is sent in one piece instead of
                // chunked.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", DeviceIdentity.userAgent());
                connection.setUseCaches(false);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                // Reading the status waits for the server's reply; the code itself is ignored, so
                // an error status counts the same as success.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    // Disconnecting in finally releases the connection on success and on failure
                    // alike.
                    connection.disconnect();
                }
            }
        });
    }
}
