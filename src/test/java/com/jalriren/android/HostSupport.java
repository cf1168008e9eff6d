package com.jalriren.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The host's part in tests: the main looper is paused, so it is idled while the worker runs. */
final class HostSupport {
    private HostSupport() {
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static JSONObject status(MainActivity activity) throws Exception {
        return new JSONObject(activity.appUpdater.statusJson());
    }

    static void awaitCheck(MainActivity activity) throws InterruptedException {
        await(() -> {
            try {
                return status(activity).getLong("lastCheckAgeMs") >= 0;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
    }
}
