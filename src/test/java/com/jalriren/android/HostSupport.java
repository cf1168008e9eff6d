/*
 * Polling helpers for Robolectric tests whose main looper is paused. await repeatedly runs queued
 * main-looper work and tests a condition every 20 ms, failing after 20 seconds. status parses the
 * activity's statusJson. awaitCheck waits until that status reports a non-negative lastCheckAgeMs.
 */
package com.jalriren.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/** The host's part in tests: the main looper is paused, so it is idled while the worker runs. */
final class HostSupport {
    private HostSupport() {
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Without idling, results posted to the main handler would never run, and the
            // condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that holds at the last
            // moment still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static JSONObject status(MainActivity activity) {
        try {
            return new JSONObject(activity.appUpdater.statusJson());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static void awaitCheck(MainActivity activity) throws InterruptedException {
        await(() -> status(activity).optLong("lastCheckAgeMs") >= 0);
    }
}
