/*
 * Builds the identity strings for this device. It keeps a random device id that is stored in
 * private shared preferences on first use and reused afterwards, and it makes a readable
 * manufacturer-plus-model label. It also assembles a JSON description of the build and locale, and
 * a user-agent string that reuses the label. Only deviceId touches storage; the other methods read
 * Build and Locale on every call.
 */
package com.jalriren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceIdentity {
    private static final String PREFS = "traffic_signal_location";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceIdentity() {}

    static String deviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An empty default means a missing or blank stored value leads to a new id being
        // generated.
        String existing = prefs.getString(KEY_DEVICE_ID, "");
        if (existing != null && !existing.isEmpty()) return existing;

        String generated = "android-" + UUID.randomUUID();
        // apply writes in the background, so the new id is returned before it reaches disk.
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply();
        return generated;
    }

    static String model() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name = (manufacturer + " " + model).trim();
        // With manufacturer "Acme" and a blank model, the trim gives "Acme"; "Android" is used
        // only when both are empty.
        return name.isEmpty() ? "Android" : name;
    }

    static String clientFingerprint(Context context) {
        JSONObject fingerprint = new JSONObject();
        try {
            fingerprint.put("source", "android");
            fingerprint.put("manufacturer", Build.MANUFACTURER);
            fingerprint.put("model", Build.MODEL);
            fingerprint.put("device", Build.DEVICE);
            fingerprint.put("brand", Build.BRAND);
            fingerprint.put("product", Build.PRODUCT);
            fingerprint.put("sdk", Build.VERSION.SDK_INT);
            fingerprint.put("release", Build.VERSION.RELEASE);
            fingerprint.put("language", Locale.getDefault().toLanguageTag());
        } catch (JSONException ignored) {}
        return fingerprint.toString();
    }

    static String userAgent() {
        return "JalrirenLocation/" + BuildConfig.VERSION_NAME
                + " Android/" + Build.VERSION.RELEASE
                + " " + model();
    }
}
