/*
 * Turns push payloads into notifications. showUpdate first offers the release to
 * DirectUpdateSupport and posts a store-link notification only when that path declines and a
 * non-blank playUrl exists. showFriend picks the message from the event type and sender name. Both
 * hand channel, tag, id, text and tap intent to post. post stops when there is no manager or no
 * permission, then creates the channel, wraps the tap in a PendingIntent keyed by the notification
 * id, and posts under tag and id.
 */
package com.jalriren.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notifications for push messages. Posting follows DirectUpdateSupport's rules: nothing without
 * the notification permission on Android 13 and later, or without a notification manager.
 */
final class PushNotificationSupport {
    private static final String FRIEND_CHANNEL_ID = "jalriren_friend_events";
    private static final String FRIEND_TAG = "friend_event";

    private PushNotificationSupport() {
    }

    /** A release that the direct path does not take is offered through playUrl, when given. */
    static void showUpdate(Context context, long versionCode, String versionName, String apkUrl, String playUrl) {
        // A true result means the direct update path took this release, so no store notification
        // follows.
        if (DirectUpdateSupport.acceptPushRelease(context, versionCode, versionName, apkUrl)) {
            return;
        }
        // A null or blank store link posts nothing; the link is trimmed before it is parsed.
        if (playUrl == null || playUrl.trim().isEmpty()) {
            return;
        }
        // The null tag and the shared NOTIFICATION_ID make this replace any update notification
        // already shown. A null versionName leaves only the fixed prefix.
        post(context, DirectUpdateSupport.CHANNEL_ID, "앱 업데이트", null, DirectUpdateSupport.NOTIFICATION_ID,
                "새 업데이트가 가능합니다. " + (versionName == null ? "" : versionName),
                new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl.trim())));
    }

    /** Returns whether the notification was posted; each event gets its own notification. */
    static boolean showFriend(Context context, long eventId, String type, String senderDisplayName) {
        // A null or blank sender falls back to the fixed word. For example, " " becomes that word,
        // and a wake event then reads with it in place of the name.
        String name = senderDisplayName == null || senderDisplayName.trim().isEmpty()
                ? "친구"
                : senderDisplayName.trim();
        // Only "wake" gets the location text; every other type, null included, gets the
        // friend-request text.
        String message = "wake".equals(type)
                ? name + "님이 위치를 확인하고 있습니다."
                : name + "님이 친구 요청을 보냈습니다.";
        // The event id folds to an int id, so eventId 4 gives id 4. The friend tag keeps these
        // apart from untagged update notifications that share a number.
        return post(context, FRIEND_CHANNEL_ID, "친구 알림", FRIEND_TAG, Long.hashCode(eventId), message,
                new Intent(context, MainActivity.class));
    }

    private static boolean post(Context context, String channelId, String channelName, String tag, int id,
                                String message, Intent tap) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Creating a channel that already exists keeps the user's settings for it, so doing this
        // on every post is harmless.
        manager.createNotificationChannel(new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
        ));
        // This changes the caller's intent in place. NEW_TASK allows starting from a non-activity
        // context, and CLEAR_TOP with SINGLE_TOP sends the tap to a running MainActivity through
        // onNewIntent.
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the notification id as request code keeps one PendingIntent per notification.
        // UPDATE_CURRENT refreshes the extras for a reused id, and Android 12 and later require
        // the immutability flag.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                id,
                tap,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_location)
                .setContentTitle("어디야?")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pending);
        // A SecurityException from notify counts as not posted, so showFriend returns false.
        try {
            manager.notify(tag, id, builder.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
