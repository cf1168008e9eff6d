/*
 * Receives Firebase Cloud Messaging events for the app. Token changes are forwarded to
 * PushRegistration. Data messages are routed by their "type" field: friend requests and wake
 * messages become friend notifications only for a signed-in account, and "app_update" messages are
 * passed to the update notification code. Missing or malformed numeric fields are read as 0 rather
 * than throwing.
 */
package com.jalriren.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class JalrirenMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        PushRegistration.onRegistered(this, token);
    }

    public void onUnregistered(@Nullable String token) {
        PushRegistration.onUnregistered(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        if ("friend_request".equals(type) || "wake".equals(type)) {
            handleFriendNotification(data, type);
            return;
        }
        if ("app_update".equals(type)) {
            PushNotificationSupport.showUpdate(
                    this,
                    parseLong(data.get("versionCode")),
                    data.get("versionName"),
                    data.get("apkUrl"),
                    data.get("playUrl")
            );
        }
    }

    /**
     * Does nothing unless the "account_authenticated" flag is set. The server is acknowledged only
     * when showFriend reports that it posted, so events that were not shown stay unacknowledged.
     */
    private void handleFriendNotification(Map<String, String> data, String type) {
        boolean authenticated = getSharedPreferences("traffic_signal_location", MODE_PRIVATE)
                .getBoolean("account_authenticated", false);
        if (!authenticated) {
            return;
        }
        long eventId = parseLong(data.get("eventId"));
        if (PushNotificationSupport.showFriend(
                this,
                eventId,
                type,
                data.get("senderDisplayName")
        )) {
            PushRegistration.acknowledge(this, eventId, type);
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric input. For example, null becomes "", which fails
     * parsing, so the result is 0. Callers therefore receive 0 as the event ID or version code.
     */
    private long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "" : value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
