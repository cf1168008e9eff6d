/*
 * Robolectric tests of the push path. Each test serves a fresh temporary folder with AppServer,
 * builds JalrirenMessagingService, and calls onNewToken, onUnregistered and onMessageReceived
 * directly. Notification results appear right after each call and are read from the shadow
 * NotificationManager. Registrations and acknowledgements go out on PushRegistration's worker
 * thread, so the test polls what the server has recorded through HostSupport.await until it shows
 * up.
 */
package com.jalriren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import appserver.AppServer;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Google's push servers can't run here: the tests call the service's callbacks as Firebase would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private AppServer server;
    private Application application;
    private NotificationManager notifications;
    private JalrirenMessagingService service;

    @Before
    public void setUp() throws Exception {
        server = AppServer.serve(folder.getRoot().toPath());
        application = RuntimeEnvironment.getApplication();
        notifications = application.getSystemService(NotificationManager.class);
        // create() runs the service's onCreate, as the system would before delivering callbacks.
        service = Robolectric.buildService(JalrirenMessagingService.class).create().get();
    }

    @Test
    public void newTokenIsRegisteredAndUnregisteringRemovesIt() throws Exception {
        // The server keys registrations by this device id, so the test can look up its own entry.
        String deviceId = DeviceIdentity.deviceId(application);
        service.onNewToken("token-1");
        HostSupport.await(() -> server.registrations().containsKey(deviceId));
        JSONObject registration = server.registrations().get(deviceId);
        assertEquals("token-1", registration.getString("token"));
        assertEquals(DeviceIdentity.model(), registration.getString("model"));
        assertEquals(DeviceIdentity.clientFingerprint(application), registration.getString("fingerprint"));

        service.onUnregistered("token-1");
        // Unregistering with the same token must empty the map; the wait fails after 20 seconds
        // otherwise.
        HostSupport.await(() -> server.registrations().isEmpty());
    }

    @Test
    public void appUpdatePushStoresNewerReleaseAsRequiredAndNotifies() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This payload has no apkUrl and a lower version code. The assertions require that nothing
        // is cached as successful and no notification is posted.
        service.onMessageReceived(message("type", "app_update", "versionCode", "26092003", "versionName", "old"));
        assertFalse(DirectUpdateSupport.cachedResult(application).success);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // With an apkUrl, the release is cached as required with its code and URL, and the update
        // notification text ends with the version name.
        service.onMessageReceived(message("type", "app_update", "versionCode", "26092101",
                "versionName", "26.9.21-01", "apkUrl", "https://app-updates.example/downloads/new.apk"));
        DirectUpdateSupport.Result cached = DirectUpdateSupport.cachedResult(application);
        assertTrue(cached.required);
        assertEquals(26092101, cached.versionCode);
        assertEquals("https://app-updates.example/downloads/new.apk", cached.apkUrl);
        Notification notification = shadowOf(notifications).getNotification(DirectUpdateSupport.NOTIFICATION_ID);
        assertEquals("새 업데이트가 가능합니다. 26.9.21-01",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void friendEventsShowOnlyForAuthenticatedAccountAndShownOnesAreAcknowledged() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Sent before the account flag exists, so even with the permission granted this event must
        // post nothing.
        service.onMessageReceived(message("type", "friend_request", "eventId", "1", "senderDisplayName", "민수"));
        // commit() writes synchronously, so the next callback already sees the flag.
        application.getSharedPreferences("traffic_signal_location", Context.MODE_PRIVATE)
                .edit().putBoolean("account_authenticated", true).commit();
        // An unknown type, an empty message, and a friend request with the permission denied
        // follow. All four must leave zero notifications.
        service.onMessageReceived(message("type", "unknown", "eventId", "2"));
        service.onMessageReceived(message());
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("type", "friend_request", "eventId", "3", "senderDisplayName", "민수"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("type", "friend_request", "eventId", "4", "senderDisplayName", "민수"));
        // A blank sender takes the fallback name, which the expected set below checks.
        service.onMessageReceived(message("type", "wake", "eventId", "5", "senderDisplayName", " "));
        Set<String> shown = new HashSet<>();
        // Every shown notification must carry the app title and a tap intent aimed at
        // MainActivity.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            assertEquals("어디야?", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(Set.of("민수님이 친구 요청을 보냈습니다.", "친구님이 위치를 확인하고 있습니다."), shown);

        // Only the two shown events, 4 and 5, may be acknowledged. Their order matches the call
        // order because PushRegistration uses a single worker.
        HostSupport.await(() -> server.acknowledgements().size() >= 2);
        List<JSONObject> acknowledged = server.acknowledgements();
        assertEquals(2, acknowledged.size());
        assertEquals(4, acknowledged.get(0).getLong("eventId"));
        assertEquals("friend_request", acknowledged.get(0).getString("type"));
        assertEquals(DeviceIdentity.deviceId(application), acknowledged.get(0).getString("deviceId"));
        assertEquals("wake", acknowledged.get(1).getString("type"));
    }

    /**
     * Arguments alternate key and value; with no arguments the message carries empty data.
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }
}
