package com.jalriren.android;

import android.content.Context;

/** Location points waiting for upload, kept in their own preferences file. */
final class LocationUploadStore {
    private static final String PREFS = "jalriren_location_uploads";

    private LocationUploadStore() {
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
