/*
 * Sets up the update checker and the background notifier on one main-thread handler, then drives
 * both from the activity lifecycle. The notifier runs only between onStop and the next onStart,
 * while the checker follows onResume and onPause. A launch or new intent that carries the
 * force-update extra only raises a flag, and the next onResume turns that flag into one checkNow
 * call. AppUpdater reports the required-update state through setRequiredUpdateBlocked, and while
 * it is set, each regained window focus shows the gate again.
 */
package com.jalriren.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * The launcher: hosts the update gate and drives AppUpdater and BackgroundUpdateNotifier from its
 * lifecycle.
 */
public final class MainActivity extends Activity {
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1;

    AppUpdater appUpdater;
    private BackgroundUpdateNotifier backgroundUpdateNotifier;
    private boolean requiredUpdateBlocked;
    private boolean forceUpdateCheckPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers share this handler, so whatever they post runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        appUpdater = new AppUpdater(this, handler);
        appUpdater.setLanguage(Locale.getDefault().getLanguage());
        backgroundUpdateNotifier = new BackgroundUpdateNotifier(this, handler);
        // The runtime notification permission exists only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE
            );
        }
        // This covers a tap on the update notification that starts a fresh instance.
        rememberForceUpdateCheck(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one and not the
        // launch intent.
        setIntent(intent);
        rememberForceUpdateCheck(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visible again, so background notifying stops while the activity checks for itself.
        backgroundUpdateNotifier.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUpdater.onResume();
        // checkNow returns early unless resumed, so a forced check waits for onResume.
        if (forceUpdateCheckPending) {
            forceUpdateCheckPending = false;
            appUpdater.checkNow();
        }
    }

    @Override
    protected void onPause() {
        appUpdater.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the screen hands checking back to the notifier.
        backgroundUpdateNotifier.start();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        backgroundUpdateNotifier.destroy();
        appUpdater.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing; only a regained focus brings back the gate the user
        // dismissed.
        if (hasFocus && requiredUpdateBlocked) appUpdater.showRequiredUpdateGate();
    }

    /** Called by AppUpdater, possibly from its constructor before appUpdater is assigned. */
    void setRequiredUpdateBlocked(boolean blocked) {
        requiredUpdateBlocked = blocked;
    }

    private void rememberForceUpdateCheck(Intent intent) {
        if (intent != null
                && intent.getBooleanExtra(BackgroundUpdateNotifier.EXTRA_FORCE_UPDATE_CHECK, false)) {
            // The flag is only set here and cleared in onResume, so several flagged intents before
            // one resume lead to a single check.
            forceUpdateCheckPending = true;
        }
    }
}
