/*
 * Checks for app releases distributed outside an app store, then downloads, verifies and hands
 * newer APKs to the system installer. A version check comes from an hourly background job, from a
 * caller of checkAsync, or from a push message via acceptPushRelease. Each path stores the newest
 * known release in shared preferences for cachedResult, may post an ongoing update notification,
 * and stops location tracking once a newer build is known. Network work runs on one shared
 * background thread, so checks and downloads run one after another, and callbacks fire on that
 * thread rather than the main thread.
 */
package com.jalriren.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DirectUpdateSupport {
    private static final String VERSION_URL = "https://app-updates.example/android/direct-version.json";
    private static final String DEFAULT_APK_URL = "https://app-updates.example/downloads/app-latest.apk";
    private static final int JOB_ID = 920859;
    static final int NOTIFICATION_ID = 920858;
    static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    private static final String PREFS = "jalriren_direct_updates";
    static final String CHANNEL_ID = "jalriren_direct_updates";
    private static final String APK_MIME_TYPE = "application/vnd." + "android.package-archive";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_APK_URL = "apk_url";
    private static final String KEY_REQUIRED = "required";
    private static final String KEY_CHECKED_AT = "checked_at";
    // Version code of this build; releases above it count as updates.
    private static final int BUILT_VERSION_CODE = BuildConfig.VERSION_CODE;
    /**
     * One worker thread serializes all checks and downloads, so two downloads never write into the
     * updates directory at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private DirectUpdateSupport() {
    }

    interface Callback {
        void onComplete(Result result);
    }

    interface DownloadCallback {
        void onProgress(int percent);

        void onComplete(File apk);

        void onError(String reason);
    }

    /**
     * Immutable outcome of a version check or push. The constructor normalizes its inputs: a
     * negative version code becomes 0, a null name or error becomes "", and a null or blank APK
     * URL falls back to DEFAULT_APK_URL.
     */
    static final class Result {
        final boolean success;
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final boolean required;
        final String error;

        Result(boolean success, int versionCode, String versionName, String apkUrl, boolean required, String error) {
            this.success = success;
            this.versionCode = Math.max(0, versionCode);
            this.versionName = versionName == null ? "" : versionName;
            this.apkUrl = apkUrl == null || apkUrl.trim().isEmpty() ? DEFAULT_APK_URL : apkUrl;
            this.required = required;
            this.error = error == null ? "" : error;
        }
    }

    /**
     * Registers a persisted periodic job of 3,600,000 ms (one hour) that needs any network. It
     * returns early when a job with JOB_ID is already pending, so repeated calls neither duplicate
     * the job nor restart its period.
     */
    static void scheduleHourly(Context context) {
        Context appContext = context.getApplicationContext();
        JobScheduler jobs = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs == null) {
            return;
        }
        if (isPlayStoreInstall(appContext)) {
            jobs.cancel(JOB_ID);
            return;
        }
        if (jobs.getPendingJob(JOB_ID) != null) {
            return;
        }
        JobInfo job = new JobInfo.Builder(
                JOB_ID,
                new ComponentName(appContext, DirectUpdateJobService.class)
        )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(CHECK_INTERVAL_MS)
                .build();
        jobs.schedule(job);
    }

    /**
     * Fetches the release on the worker thread. Only a successful fetch is saved, can stop
     * location tracking and can notify. The callback, if any, gets the Result for success and
     * failure alike, on the worker thread.
     */
    static void checkAsync(Context context, boolean notify, Callback callback) {
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            Result release = fetchRelease();
            if (release.success) {
                saveResult(appContext, release);
                if (!isPlayStoreInstall(appContext) && release.versionCode > BUILT_VERSION_CODE) {
                    stopOutdatedRuntime(appContext);
                }
                if (notify) {
                    notifyIfAvailable(appContext, release);
                }
            }
            if (callback != null) {
                callback.onComplete(release);
            }
        });
    }

    /**
     * Returns true when the pushed version needs no further action or has been accepted. For
     * example, with a built code of 10, a push of 9 returns true without side effects. A push of
     * 12 saves a required release, stops tracking, posts the notification and returns true. A
     * value above Integer.MAX_VALUE returns false, because it cannot be held as an int version
     * code.
     */
    static boolean acceptPushRelease(Context context, long versionCode, String versionName, String apkUrl) {
        if (isPlayStoreInstall(context)) {
            return versionCode <= BUILT_VERSION_CODE;
        }
        if (versionCode <= BUILT_VERSION_CODE || versionCode > Integer.MAX_VALUE) {
            return versionCode <= BUILT_VERSION_CODE;
        }
        // A missing or blank pushed name falls back to the numeric code, for example "12".
        String name = versionName == null || versionName.trim().isEmpty()
                ? String.valueOf(versionCode)
                : versionName.trim();
        Result result = new Result(true, (int) versionCode, name, apkUrl, true, "");
        Context appContext = context.getApplicationContext();
        saveResult(appContext, result);
        stopOutdatedRuntime(appContext);
        notifyIfAvailable(appContext, result);
        return true;
    }

    /**
     * Resolves to exactly one onComplete or onError call, plus any progress calls. All of them run
     * on the worker thread.
     */
    static void downloadAsync(Context context, Result update, DownloadCallback callback) {
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            File updateDir = new File(appContext.getCacheDir(), "updates");
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                callback.onError("UPDATE_DIRECTORY_UNAVAILABLE");
                return;
            }
            File target = new File(updateDir, "jalriren-" + update.versionCode + ".apk");
            // A file already downloaded for this version is reused only if it still passes full
            // validation. Otherwise every file in the directory is removed, clearing older APKs
            // and leftover partial downloads.
            if (target.isFile() && validateApk(appContext, target, update.versionCode)) {
                callback.onProgress(100);
                callback.onComplete(target);
                return;
            }
            deleteUpdateFiles(updateDir);
            // Bytes go to a ".download" file first. The ".apk" name only appears after validation
            // and rename, so the reuse check above never sees a partial file.
            File temporary = new File(updateDir, "jalriren-" + update.versionCode + ".download");
            HttpURLConnection connection = null;
            try {
                URL url = new URL(update.apkUrl);
                if (!"https".equalsIgnoreCase(url.getProtocol())) {
                    callback.onError("APK_URL_NOT_HTTPS");
                    return;
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", APK_MIME_TYPE);
                connection.setRequestProperty(
                        "User-Agent",
                        "JalrirenAndroid/" + BuildConfig.VERSION_NAME
                );
                connection.setUseCaches(false);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    callback.onError("APK_HTTP_" + code);
                    return;
                }
                // Redirects are followed, so the final URL is checked again after the response
                // arrives.
                if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                    callback.onError("APK_REDIRECT_NOT_HTTPS");
                    return;
                }
                // The length is -1 when the server does not send it. The size cap is then enforced
                // only by the running total inside the loop.
                long expected = connection.getContentLengthLong();
                if (expected > MAX_APK_BYTES) {
                    callback.onError("APK_TOO_LARGE");
                    return;
                }
                long total = 0;
                int lastProgress = -1;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary, false)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Thrown rather than reported directly so the file is closed. The catch
                        // block passes the "APK_" message on unchanged.
                        if (total > MAX_APK_BYTES) {
                            throw new IllegalStateException("APK_TOO_LARGE");
                        }
                        output.write(buffer, 0, read);
                        // Progress is capped at 99 and reported only when it changes. For example,
                        // 52,428,800 of 104,857,600 bytes gives 50. 100 is sent only after
                        // validation and rename. With no content length, no intermediate progress
                        // is sent.
                        if (expected > 0) {
                            int progress = (int) Math.min(99, total * 100 / expected);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                callback.onProgress(progress);
                            }
                        }
                    }
                    // Flushes the bytes to storage before the package manager reads the file for
                    // validation.
                    output.getFD().sync();
                }
                if (total <= 0 || !validateApk(appContext, temporary, update.versionCode)) {
                    callback.onError("APK_VALIDATION_FAILED");
                    return;
                }
                if (target.exists() && !target.delete()) {
                    callback.onError("APK_REPLACE_FAILED");
                    return;
                }
                if (!temporary.renameTo(target)) {
                    callback.onError("APK_MOVE_FAILED");
                    return;
                }
                callback.onProgress(100);
                callback.onComplete(target);
            } catch (Exception error) {
                String message = error.getMessage();
                callback.onError(message != null && message.startsWith("APK_") ? message : error.getClass().getSimpleName());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Removes the partial file after any failure. After a successful rename it no
                // longer exists.
                if (temporary.exists()) {
                    temporary.delete();
                }
            }
        });
    }

    /**
     * Rebuilds the last saved release. With nothing stored, the version code is 0 and success is
     * false, which tells callers that no check has succeeded yet.
     */
    static Result cachedResult(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int versionCode = preferences.getInt(KEY_VERSION_CODE, 0);
        return new Result(
                versionCode > 0,
                versionCode,
                preferences.getString(KEY_VERSION_NAME, ""),
                preferences.getString(KEY_APK_URL, DEFAULT_APK_URL),
                preferences.getBoolean(KEY_REQUIRED, false),
                ""
        );
    }

    static boolean canRequestPackageInstalls(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Returns true only if installs are already allowed. Otherwise it opens the per-app
     * unknown-sources screen, or general security settings if that fails, and returns false, so
     * the caller must check again when the user comes back.
     */
    static boolean requestPackageInstallPermission(Activity activity) {
        if (canRequestPackageInstalls(activity)) {
            return true;
        }
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
            ));
        } catch (Exception ignored) {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
        return false;
    }

    /**
     * The authority must match a FileProvider declared with the suffix ".update-files" for the
     * cache "updates" directory. The read grant lets the installer open the content URI. True
     * means the install screen was launched, not that the app was installed.
     */
    static boolean installApk(Activity activity, File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        try {
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".update-files",
                    apk
            );
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Result fetchRelease() {
        HttpURLConnection connection = null;
        try {
            // A timestamp query parameter, together with setUseCaches(false), keeps intermediaries
            // from serving a stale version file.
            URL url = new URL(VERSION_URL + "?_=" + System.currentTimeMillis());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "User-Agent",
                    "JalrirenAndroid/" + BuildConfig.VERSION_NAME
            );
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return new Result(false, 0, "", DEFAULT_APK_URL, false, "HTTP_" + code);
            }
            StringBuilder body = new StringBuilder();
            try (InputStream input = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(input, StandardCharsets.UTF_8)
                 )) {
                String line;
                // Reading stops once the body reaches 65,536 characters. Lines are joined without
                // separators, which JSON parsing tolerates, while a truncated body fails parsing
                // and is reported by the exception name.
                while ((line = reader.readLine()) != null && body.length() < 65_536) {
                    body.append(line);
                }
            }
            JSONObject payload = new JSONObject(body.toString());
            int versionCode = payload.optInt("versionCode", 0);
            String versionName = payload.optString("versionName", "").trim();
            String apkUrl = payload.optString("apkUrl", DEFAULT_APK_URL).trim();
            boolean required = payload.optBoolean("required", false);
            // A payload with no positive versionCode or no versionName is a failure, but it keeps
            // the parsed URL and required flag.
            if (versionCode <= 0 || versionName.isEmpty()) {
                return new Result(false, 0, "", apkUrl, required, "VERSION_PAYLOAD_INVALID");
            }
            return new Result(true, versionCode, versionName, apkUrl, required, "");
        } catch (Exception error) {
            return new Result(false, 0, "", DEFAULT_APK_URL, false, error.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes asynchronously with apply(). KEY_CHECKED_AT records when the release was stored and
     * is not read back by cachedResult.
     */
    private static void saveResult(Context context, Result result) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_VERSION_CODE, result.versionCode)
                .putString(KEY_VERSION_NAME, result.versionName)
                .putString(KEY_APK_URL, result.apkUrl)
                .putBoolean(KEY_REQUIRED, result.required)
                .putLong(KEY_CHECKED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Shows or clears the update notification. A release that is not newer than this build cancels
     * any earlier notification.
     */
    private static void notifyIfAvailable(Context context, Result result) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        if (manager == null) {
            return;
        }
        if (result.versionCode <= BUILT_VERSION_CODE) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // On Android 13 and later, the notification is skipped without the runtime notification
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                "앱 업데이트",
                NotificationManager.IMPORTANCE_DEFAULT
        ));
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(BackgroundUpdateNotifier.EXTRA_FORCE_UPDATE_CHECK, true)
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. Tapping the body or the action opens MainActivity with a forced update check.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                2,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        String message = "새 업데이트가 가능합니다. " + result.versionName;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_location)
                .setContentTitle("어디야?")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pending)
                .addAction(0, "업데이트 하기", pending);
        try {
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Accepts the file only if it parses as a package with this app's package name, its version
     * code equals the expected one and is above the built code, and it shares at least one SHA-256
     * certificate digest with the installed app. Any exception counts as rejection.
     */
    private static boolean validateApk(Context context, File apk, int expectedVersionCode) {
        try {
            PackageManager packageManager = context.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
            if (archive == null
                    || installed == null
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.getLongVersionCode()
                    : archive.versionCode;
            if (archiveVersion != expectedVersionCode || archiveVersion <= BUILT_VERSION_CODE) {
                return false;
            }
            Set<String> installedCertificates = certificateDigests(installed);
            installedCertificates.retainAll(certificateDigests(archive));
            return !installedCertificates.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns lowercase hex SHA-256 digests, 64 characters each, for example "0a" for a byte of
     * 10. On Android 9 and later with one signer, the signing history is used, so a certificate
     * from before a key rotation can still match. A package with no signatures yields an empty
     * set, which fails validation.
     */
    private static Set<String> certificateDigests(PackageInfo packageInfo) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = packageInfo.signatures;
        }
        Set<String> result = new HashSet<>();
        if (signatures == null) {
            return result;
        }
        for (Signature signature : signatures) {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                hex.append(String.format("%02x", value & 0xff));
            }
            result.add(hex.toString());
        }
        return result;
    }

    private static void deleteUpdateFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Marks the tracker as not running, clears queued uploads and stops the tracking service, so
     * an outdated build does not keep uploading locations.
     */
    private static void stopOutdatedRuntime(Context context) {
        context.getSharedPreferences("traffic_signal_location", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("running", false)
                .apply();
        LocationUploadStore.clear(context);
        context.stopService(new Intent(context, LocationTrackingService.class));
    }

    static boolean isPlayStoreInstall(Context context) {
        return false;
    }
}
