/*
 * Robolectric entry point that launches the app against a served site and prints what a person
 * would see. It starts AppServer on the chosen folder, grants the notification permission before
 * the activity's onCreate asks, runs the full activity setup, and waits for the first update
 * check. It then prints the latest dialog if it is still showing, every posted notification, and
 * the raw update status.
 */
package com.jalriren.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import appserver.AppServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches MainActivity on Robolectric, the phone here, while stubs/ serves the folder
 * given as -Dsite (stubs/site by default), and prints what a person would see. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The returned server is not kept; the test only needs it serving while the activity
        // checks.
        AppServer.serve(Paths.get(System.getProperty("site", "stubs/site")));
        Application application = RuntimeEnvironment.getApplication();
        // The person allows notifications when the app asks.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs create, start, postCreate, resume and visible in order, as on a real
        // launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the first check means the dialog and status below reflect its result.
        HostSupport.awaitCheck(activity);

        // The latest dialog can be null when none was built, or no longer showing after a dismiss,
        // so both cases print "none".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog title:   " + shadowOf(dialog).getTitle());
            System.out.println("dialog message: " + shadowOf(dialog).getMessage());
            System.out.println("dialog button:  " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        } else {
            System.out.println("dialog: none");
        }
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // Every posted notification is listed, including the update notification and any others.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification:   " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("statusJson:     " + activity.appUpdater.statusJson());
    }
}
