/*
 * Decides whether a newer build exists and acts on it according to how the app was installed. A
 * Play install hands an allowed update to the Play immediate-update flow. A direct install blocks
 * the app behind a non-cancelable dialog until a server-provided APK is downloaded and the system
 * installer is opened. A self-reposting Runnable on the shared Handler repeats checks only while
 * resumed, so the host must forward onResume, onPause and onDestroy. Direct check results and
 * download callbacks are posted back onto the handler, and statusJson reports the shared fields as
 * JSON.
 */
package com.jalriren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;

import org.json.JSONObject;

/**
 * Handles app update mechanisms:
 * - Play Store updates via Google Play In-App Updates
 * - Direct APK updates from update server
 */
final class AppUpdater {
  /**
   * Identifies the Play immediate-update flow when it is started from the host activity.
   */
  private static final int UPDATE_REQUEST_CODE = 260902;
  /**
   * 5 * 60 * 1000 = 300000 ms, which is five minutes. It is used only for Play installs; direct
   * installs use DirectUpdateSupport.CHECK_INTERVAL_MS.
   */
  private static final long PLAY_CHECK_INTERVAL_MS = 5 * 60 * 1000L;

  private final Activity activity;
  private final Handler handler;
  private final boolean playStoreInstall;
  private final AppUpdateManager manager;
  /**
   * After each run the task reposts itself with a full interval. Once onPause clears resumed, a
   * run that was already queued returns without reposting, which ends the loop.
   */
  private final Runnable checkRunnable = new Runnable() {
    @Override public void run() {
      if (!resumed) return;
      checkForUpdate();
      handler.postDelayed(this, checkIntervalMs());
    }
  };

  private boolean resumed;
  /**
   * The elapsedRealtime value at which the last check started. 0 means no check has started yet,
   * and scheduleChecks then runs the first check without delay.
   */
  private long lastCheckAt;
  /**
   * Stops overlapping checks. While true, statusJson reports "checking" whatever updateState
   * holds.
   */
  private boolean checkInFlight;
  private long lastCompletedCheckAt;
  /**
   * Stays 0 until a result arrives. directUpdateRequired compares it with
   * BuildConfig.VERSION_CODE.
   */
  private int latestVersionCode;
  private String latestVersionName = "";
  private String updateState = "idle";
  private String lastError = "";
  /**
   * The last successful direct result. It is the source for the download, and a failed check never
   * replaces it.
   */
  private DirectUpdateSupport.Result directResult;
  private AlertDialog requiredDialog;
  private String language = "ko";
  private boolean downloading;
  private boolean waitingForInstallPermission;
  private int downloadProgress;
  /**
   * Set once the installer has been opened, so onResume can tell that the user came back while
   * this build is still running.
   */
  private boolean installerOpened;
  private File downloadedApk;

  /**
   * For direct installs, a cached successful result is applied at once, so a required update
   * blocks the app before any network check finishes.
   */
  AppUpdater(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
    playStoreInstall = DirectUpdateSupport.isPlayStoreInstall(activity);
    manager = playStoreInstall ? AppUpdateManagerFactory.create(activity) : null;
    if (!playStoreInstall) {
      DirectUpdateSupport.Result cached = DirectUpdateSupport.cachedResult(activity);
      if (cached.success) applyCachedDirectResult(cached);
      DirectUpdateSupport.scheduleHourly(activity);
    }
  }

  void setLanguage(String value) {
    // Any value other than "en", in any case and including null, falls back to "ko".
    language = "en".equalsIgnoreCase(value) ? "en" : "ko";
    // Posted so the open dialog is relabelled on the handler's thread.
    handler.post(() -> updateRequiredDialog());
  }

  void onResume() {
    resumed = true;
    if (playStoreInstall && manager != null) {
      // On a Play install, resuming only restarts an immediate update that is already in progress.
      // Ordinary availability is left to the periodic check.
      manager.getAppUpdateInfo().addOnSuccessListener(info -> {
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
          launchImmediateUpdate(info);
        }
      });
    } else {
      DirectUpdateSupport.scheduleHourly(activity);
      // The cache is re-read on every resume, because the hourly background check may have stored
      // a newer result meanwhile.
      DirectUpdateSupport.Result cached = DirectUpdateSupport.cachedResult(activity);
      if (cached.success) applyCachedDirectResult(cached);
      if (directUpdateRequired()) {
        blockAppForDirectUpdate();
        // If the installer was opened and the update is still required, the install did not
        // replace this build. The state therefore returns to "available" so the Update button can
        // retry.
        if (installerOpened) {
          installerOpened = false;
          updateState = "available";
        }
        // When the user has granted install permission in settings, startRequiredUpdate finds the
        // downloaded file and opens the installer again.
        if (waitingForInstallPermission && DirectUpdateSupport.canRequestPackageInstalls(activity)) {
          waitingForInstallPermission = false;
          startRequiredUpdate();
        } else {
          showRequiredDialog();
        }
      }
    }
    scheduleChecks();
  }

  void checkNow() {
    if (!resumed) return;
    // Removing the pending post first keeps a second copy of the loop from running. The immediate
    // run then reposts itself with the full interval.
    handler.removeCallbacks(checkRunnable);
    handler.post(checkRunnable);
  }

  void startRequiredUpdate() {
    if (playStoreInstall) {
      return;
    }
    // Prevents a second concurrent download. The button is also disabled while a download runs.
    if (downloading) return;
    // Without a successful result newer than this build's code, a fresh check runs
    // instead of a download.
    if (directResult == null || !directResult.success || directResult.versionCode <= BuildConfig.VERSION_CODE) {
      checkNow();
      return;
    }
    if (downloadedApk != null && downloadedApk.isFile()) {
      launchDirectInstaller();
      return;
    }
    downloading = true;
    downloadProgress = 0;
    updateState = "downloading";
    lastError = "";
    updateRequiredDialog();
    DirectUpdateSupport.downloadAsync(activity, directResult, new DirectUpdateSupport.DownloadCallback() {
      @Override public void onProgress(int percent) {
        handler.post(() -> {
          // The value is clamped to 0..100, so 105 shows as 100 and -3 shows as 0.
          downloadProgress = Math.max(0, Math.min(100, percent));
          updateRequiredDialog();
        });
      }
      @Override public void onComplete(File apk) {
        handler.post(() -> {
          downloading = false;
          downloadProgress = 100;
          downloadedApk = apk;
          updateState = "ready";
          launchDirectInstaller();
        });
      }
      @Override public void onError(String message) {
        handler.post(() -> {
          downloading = false;
          updateState = "error";
          lastError = message == null ? "DOWNLOAD_FAILED" : message;
          updateRequiredDialog();
        });
      }
    });
  }

  /**
   * updateAvailable and required both compare latestVersionCode with this build's code, and
   * required is always false on Play installs. An exception from put ends filling early, and the
   * fields added up to that point are still returned.
   */
  synchronized String statusJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("distribution", playStoreInstall ? "play" : "direct");
      json.put("currentVersionCode", BuildConfig.VERSION_CODE);
      json.put("currentVersionName", BuildConfig.VERSION_NAME);
      json.put("latestVersionCode", latestVersionCode);
      json.put("latestVersionName", latestVersionName);
      json.put("updateAvailable", latestVersionCode > BuildConfig.VERSION_CODE);
      json.put("required", !playStoreInstall && latestVersionCode > BuildConfig.VERSION_CODE);
      json.put("checking", checkInFlight);
      json.put("downloading", downloading);
      json.put("downloadProgress", downloadProgress);
      json.put("ready", downloadedApk != null && downloadedApk.isFile());
      json.put("state", checkInFlight ? "checking" : updateState);
      json.put("lastError", lastError);
      // The value is -1 until a check completes. For example, a check completed at 10000 with
      // elapsedRealtime now 70000 gives 60000.
      json.put("lastCheckAgeMs", lastCompletedCheckAt > 0 ? SystemClock.elapsedRealtime() - lastCompletedCheckAt : -1L);
    } catch (Exception ignored) {
    }
    return json.toString();
  }

  void onPause() {
    resumed = false;
    handler.removeCallbacks(checkRunnable);
  }

  void onDestroy() {
    onPause();
    if (requiredDialog != null) {
      requiredDialog.dismiss();
      requiredDialog = null;
    }
  }

  void showRequiredUpdateGate() {
    if (directUpdateRequired()) showRequiredDialog();
  }

  /**
   * With a 300000 ms interval and the last check 120000 ms ago, the delay is 180000. When no check
   * has started yet or the interval is already overdue, the delay is 0.
   */
  private void scheduleChecks() {
    handler.removeCallbacks(checkRunnable);
    long elapsed = SystemClock.elapsedRealtime() - lastCheckAt;
    long interval = checkIntervalMs();
    long delay = lastCheckAt == 0 || elapsed >= interval ? 0 : interval - elapsed;
    handler.postDelayed(checkRunnable, delay);
  }

  private void checkForUpdate() {
    if (checkInFlight) return;
    setCheckingState();
    if (!playStoreInstall) {
      // The result callback may arrive on another thread, so it is posted back to the handler
      // before any state or the dialog is touched.
      DirectUpdateSupport.checkAsync(activity, true, result -> handler.post(() -> applyDirectResult(result)));
      return;
    }
    if (manager == null) {
      applyError(new IllegalStateException("PLAY_UPDATE_MANAGER_UNAVAILABLE"));
      return;
    }
    manager.getAppUpdateInfo()
        .addOnSuccessListener(info -> {
          applyInfo(info);
          if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
              && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            launchImmediateUpdate(info);
          }
        })
        .addOnFailureListener(this::applyError);
  }

  private synchronized void setCheckingState() {
    checkInFlight = true;
    lastCheckAt = SystemClock.elapsedRealtime();
    // While an update is required, the previous state ("available" or "error") is kept, so the
    // dialog message is not replaced during the check.
    if (!directUpdateRequired()) updateState = "checking";
    lastError = "";
  }

  private synchronized void applyInfo(AppUpdateInfo info) {
    checkInFlight = false;
    lastCompletedCheckAt = SystemClock.elapsedRealtime();
    // A negative code is clamped to 0. Play info carries only a code, so the displayed name is
    // that code as a string, or empty when it is 0.
    latestVersionCode = Math.max(0, info.availableVersionCode());
    latestVersionName = latestVersionCode > 0 ? String.valueOf(latestVersionCode) : "";
    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
      updateState = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ? "available" : "available_not_allowed";
    } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
      updateState = "in_progress";
    } else {
      updateState = "latest";
    }
    lastError = "";
  }

  private synchronized void applyError(Exception error) {
    checkInFlight = false;
    lastCompletedCheckAt = SystemClock.elapsedRealtime();
    if (!directUpdateRequired()) updateState = "error";
    // Only the simple class name is kept. The manager-missing case, for example, records
    // "IllegalStateException", and the message is lost.
    lastError = error == null ? "UNKNOWN" : error.getClass().getSimpleName();
    updateRequiredDialog();
  }

  /**
   * Unlike applyDirectResult, this leaves checkInFlight, the timestamps and the dialog alone. It
   * can block the app but never unblocks it.
   */
  private void applyCachedDirectResult(DirectUpdateSupport.Result result) {
    directResult = result;
    latestVersionCode = result.versionCode;
    latestVersionName = result.versionName;
    updateState = latestVersionCode > BuildConfig.VERSION_CODE ? "available" : "latest";
    if (directUpdateRequired()) blockAppForDirectUpdate();
  }

  private synchronized void applyDirectResult(DirectUpdateSupport.Result result) {
    checkInFlight = false;
    lastCompletedCheckAt = SystemClock.elapsedRealtime();
    // On failure the earlier directResult and version stay in place, so a required update is still
    // enforced.
    if (!result.success) {
      if (!directUpdateRequired()) updateState = "error";
      lastError = result.error;
      updateRequiredDialog();
      return;
    }
    directResult = result;
    latestVersionCode = result.versionCode;
    latestVersionName = result.versionName;
    updateState = latestVersionCode > BuildConfig.VERSION_CODE ? "available" : "latest";
    lastError = "";
    if (directUpdateRequired()) {
      blockAppForDirectUpdate();
      showRequiredDialog();
    } else {
      unblockAppAfterDirectUpdateCheck();
    }
  }

  /**
   * For example, with this build at 41, a latest code of 42 is required and a latest code of 41 is
   * not.
   */
  private boolean directUpdateRequired() {
    return !playStoreInstall && latestVersionCode > BuildConfig.VERSION_CODE;
  }

  private void blockAppForDirectUpdate() {
    if (activity instanceof MainActivity) ((MainActivity) activity).setRequiredUpdateBlocked(true);
  }

  private void unblockAppAfterDirectUpdateCheck() {
    if (requiredDialog != null) {
      requiredDialog.dismiss();
      requiredDialog = null;
    }
    if (activity instanceof MainActivity) ((MainActivity) activity).setRequiredUpdateBlocked(false);
  }

  /**
   * The dialog is created once and reused. Back key presses are consumed so the user cannot
   * dismiss it, and the positive button gets its own listener later so that a tap starts the
   * update instead of closing the dialog.
   */
  private void showRequiredDialog() {
    if (!resumed || activity.isFinishing() || activity.isDestroyed() || !directUpdateRequired()) return;
    if (requiredDialog == null) {
      requiredDialog = new AlertDialog.Builder(activity)
          .setTitle(text("\uc5c5\ub370\uc774\ud2b8 \ud544\uc694", "Update required"))
          .setMessage(requiredDialogMessage())
          .setPositiveButton(text("\uc5c5\ub370\uc774\ud2b8 \ud558\uae30", "Update"), null)
          .create();
      requiredDialog.setCancelable(false);
      requiredDialog.setCanceledOnTouchOutside(false);
      requiredDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
      requiredDialog.setOnShowListener(dialog -> bindRequiredDialogButton());
    }
    if (!requiredDialog.isShowing()) {
      requiredDialog.show();
      // getButton returns null before the first show, so binding happens only after show. The show
      // listener repeats the binding on later shows.
      bindRequiredDialogButton();
    }
    updateRequiredDialog();
  }

  private void bindRequiredDialogButton() {
    if (requiredDialog == null) return;
    Button button = requiredDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (button != null) button.setOnClickListener(view -> startRequiredUpdate());
  }

  private void updateRequiredDialog() {
    if (requiredDialog == null) return;
    requiredDialog.setTitle(text("\uc5c5\ub370\uc774\ud2b8 \ud544\uc694", "Update required"));
    requiredDialog.setMessage(requiredDialogMessage());
    Button button = requiredDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (button != null) {
      button.setText(text("\uc5c5\ub370\uc774\ud2b8 \ud558\uae30", "Update"));
      button.setEnabled(!downloading);
    }
  }

  /**
   * The message is chosen in a fixed order: download progress first, then the install-permission
   * note, then the error text, then the install prompt. The version falls back to the code when
   * the name is empty.
   */
  private String requiredDialogMessage() {
    String version = latestVersionName == null || latestVersionName.isEmpty()
        ? String.valueOf(latestVersionCode)
        : latestVersionName;
    if (downloading) {
      return text("\uc5c5\ub370\uc774\ud2b8 \ud30c\uc77c\uc744 \ubc1b\uace0 \uc788\uc2b5\ub2c8\ub2e4. " + downloadProgress + "%",
          "Downloading the update. " + downloadProgress + "%");
    }
    if (waitingForInstallPermission) {
      return text("\uc774 \ucd9c\ucc98\uc758 \uc571 \uc124\uce58\ub97c \ud5c8\uc6a9\ud55c \ub4a4 \ub3cc\uc544\uc624\uba74 \uc124\uce58\ub97c \uacc4\uc18d\ud569\ub2c8\ub2e4.",
          "Allow app installs from this source, then return to continue.");
    }
    if ("error".equals(updateState)) {
      return text("\uc5c5\ub370\uc774\ud2b8 \ud30c\uc77c\uc744 \ubc1b\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c\ub97c \ud655\uc778\ud55c \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.",
          "The update could not be downloaded. Check your connection and try again.");
    }
    return text(version + " \ubc84\uc804\uc744 \uc124\uce58\ud574\uc57c \uacc4\uc18d \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.",
        "Install version " + version + " to continue.");
  }

  private void launchDirectInstaller() {
    if (downloadedApk == null || !downloadedApk.isFile()) {
      updateState = "error";
      lastError = "APK_NOT_READY";
      updateRequiredDialog();
      return;
    }
    // When permission is not yet granted, the flow stops here. onResume continues it once the user
    // returns with permission.
    if (!DirectUpdateSupport.requestPackageInstallPermission(activity)) {
      waitingForInstallPermission = true;
      updateRequiredDialog();
      return;
    }
    waitingForInstallPermission = false;
    boolean opened = DirectUpdateSupport.installApk(activity, downloadedApk);
    if (opened) {
      installerOpened = true;
      updateState = "ready";
    } else {
      updateState = "error";
      lastError = "INSTALLER_UNAVAILABLE";
    }
    updateRequiredDialog();
  }

  private String text(String ko, String en) {
    // The first argument is returned for every language except "en".
    return "en".equals(language) ? en : ko;
  }

  private long checkIntervalMs() {
    return playStoreInstall ? PLAY_CHECK_INTERVAL_MS : DirectUpdateSupport.CHECK_INTERVAL_MS;
  }

  private void launchImmediateUpdate(AppUpdateInfo info) {
    if (manager == null) return;
    try {
      // If starting the flow throws, the exception is ignored and the state is left unchanged.
      manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, UPDATE_REQUEST_CODE);
    } catch (Exception ignored) {
    }
  }

}
