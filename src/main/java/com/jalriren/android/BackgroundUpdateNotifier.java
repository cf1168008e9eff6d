/*
 * Starts the hourly background update schedule from the application context. The Handler argument
 * is not kept.
 */
package com.jalriren.android;

import android.content.Context;
import android.os.Handler;

// Scheduling is delegated to DirectUpdateSupport; stop and destroy do nothing.
final class BackgroundUpdateNotifier {
  static final String EXTRA_FORCE_UPDATE_CHECK = "com.jalriren.android.FORCE_UPDATE_CHECK";

  private final Context context;

  BackgroundUpdateNotifier(Context context, Handler handler) {
    // Keeps the application context rather than the component that was passed in.
    this.context = context.getApplicationContext();
  }

  void start() {
    DirectUpdateSupport.scheduleHourly(context);
  }

  void stop() {
  }

  void destroy() {
  }
}
