package com.jalriren.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The tracking runtime's service; the tracking itself is not part of this code. */
public final class LocationTrackingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
