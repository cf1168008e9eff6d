/*
 * Robolectric tests of the update flow from check to installer. Each test writes
 * android/direct-version.json and APK bytes into a temporary folder served by AppServer, launches
 * MainActivity, and waits for the first check. It then checks the dialog, statusJson, the cached
 * result, notifications, started intents or the job scheduler. Package parsing is faked through
 * the shadow PackageManager: setUp sets the installed app's signer, and archive() sets what the
 * downloaded file reports. Error states are read as the lastError codes from the status.
 */
package com.jalriren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import appserver.AppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The release code served as the update; archive(NEWER + 1, …) makes the downloaded file's
     * code disagree with it.
     */
    private static final int NEWER = 26092101;
    private static final String APK_URL = "https://app-updates.example/downloads/jalriren-26092101.apk";
    /**
     * The installed app and a valid archive both report this signature; any other signature fails
     * validation.
     */
    private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Path site;
    private AppServer server;
    private Application application;
    private PackageManager packageManager;

    @Before
    public void setUp() throws Exception {
        site = folder.getRoot().toPath();
        server = AppServer.serve(site);
        application = RuntimeEnvironment.getApplication();
        packageManager = application.getPackageManager();
        // Granted by default so update notifications can post; tests that need otherwise would
        // change it.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The host's part: the installed app's signer, which Robolectric can't read.
        shadowOf(packageManager).getInternalMutablePackageInfo(application.getPackageName()).signingInfo =
                signingInfo(SIGNER);
        // FileProvider keeps its paths for the process, and each test here has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void newerReleaseBlocksAppBehindRequiredDialog() throws Exception {
        // onCreate passes the default locale's language to AppUpdater, so setting it before launch
        // selects the Korean dialog text.
        Locale.setDefault(Locale.KOREAN);
        serve(NEWER, "26.9.21-01", APK_URL);
        MainActivity activity = launch().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("업데이트 필요", shadowOf(dialog).getTitle().toString());
        assertEquals("26.9.21-01 버전을 설치해야 계속 사용할 수 있습니다.", shadowOf(dialog).getMessage().toString());
        assertEquals("업데이트 하기", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The status JSON must show the required release as available with its version code, and
        // the same code must be cached.
        JSONObject status = HostSupport.status(activity);
        assertTrue(status.getBoolean("required"));
        assertEquals(NEWER, status.getInt("latestVersionCode"));
        assertEquals("available", status.getString("state"));
        assertEquals(NEWER, DirectUpdateSupport.cachedResult(application).versionCode);

        // Blocked: the gate comes back whenever the window gets focus again.
        dialog.dismiss();
        // Calling the focus callback directly stands in for the window regaining focus after the
        // dismissal.
        activity.onWindowFocusChanged(true);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void newerReleaseStopsOutdatedRuntime() throws Exception {
        // Pretends tracking is running and one point awaits upload, so the test can see both
        // undone.
        application.getSharedPreferences("traffic_signal_location", Context.MODE_PRIVATE)
                .edit().putBoolean("running", true).commit();
        application.getSharedPreferences("jalriren_location_uploads", Context.MODE_PRIVATE)
                .edit().putString("point-1", "37.5,127.0").commit();
        serve(NEWER, "26.9.21-01", APK_URL);
        launch();

        // After the newer release, the running flag must read false, the upload file must be
        // empty, and a stop request for LocationTrackingService must be recorded.
        assertFalse(application.getSharedPreferences("traffic_signal_location", Context.MODE_PRIVATE)
                .getBoolean("running", true));
        assertTrue(application.getSharedPreferences("jalriren_location_uploads", Context.MODE_PRIVATE)
                .getAll().isEmpty());
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(LocationTrackingService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void equalReleaseLiftsCachedGateThatErrorsKeep() throws Exception {
        // A pushed newer release is cached; a failed check keeps its gate up.
        DirectUpdateSupport.acceptPushRelease(application, NEWER, "26.9.21-01", APK_URL);
        MainActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("HTTP_404", HostSupport.status(activity).getString("lastError"));

        // Serving this build's own version makes the next check find no newer release.
        serve(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, APK_URL);
        activity.appUpdater.checkNow();
        // The check runs off the main thread, so the test polls until the gate closes.
        HostSupport.await(() -> !dialog.isShowing());
        JSONObject status = HostSupport.status(activity);
        assertFalse(status.getBoolean("required"));
        assertEquals("latest", status.getString("state"));
        assertNull(notification());
        // The blocked flag is cleared, so a regained focus must not bring the gate back.
        activity.onWindowFocusChanged(true);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void invalidPayloadAndHttpErrorGiveErrorStateWithoutGate() throws Exception {
        // Only a versionCode is present, so the payload is rejected as invalid, with error state
        // and no gate.
        write("android/direct-version.json", "{\"versionCode\": 26092101}");
        JSONObject status = HostSupport.status(launch().get());
        assertEquals("error", status.getString("state"));
        assertEquals("VERSION_PAYLOAD_INVALID", status.getString("lastError"));
        assertFalse(status.getBoolean("required"));

        // Removing the file turns the next launch's check into HTTP_404. No dialog may appear, and
        // no successful result may be cached.
        Files.delete(site.resolve("android/direct-version.json"));
        status = HostSupport.status(launch().get());
        assertEquals("error", status.getString("state"));
        assertEquals("HTTP_404", status.getString("lastError"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(DirectUpdateSupport.cachedResult(application).success);
    }

    @Test
    public void updateButtonDownloadsValidatesAndOpensInstaller() throws Exception {
        // With install permission granted, the update button goes straight to the installer
        // without the settings detour.
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        serve(NEWER, "26.9.21-01", APK_URL);
        byte[] apk = write("downloads/jalriren-26092101.apk", "apk bytes");
        // Parser info is registered for the in-progress .download path, while the finished file is
        // expected under the .apk name.
        archive(NEWER, SIGNER);
        MainActivity activity = launch().get();

        Intent installer = clickUpdateAndAwaitStart(activity);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content", installer.getData().getScheme());
        // The installer gets a content URI from the app's FileProvider authority, never a file
        // path, with a read grant on it.
        assertEquals("com.jalriren.android.update-files", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File downloaded = new File(application.getCacheDir(), "updates/jalriren-26092101.apk");
        assertEquals(new String(apk, StandardCharsets.UTF_8), Files.readString(downloaded.toPath()));
        JSONObject status = HostSupport.status(activity);
        assertTrue(status.getBoolean("ready"));
        // A finished download reports ready with progress at 100.
        assertEquals(100, status.getInt("downloadProgress"));
    }

    @Test
    public void downloadFailuresShowInDialog() throws Exception {
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // A plain http URL is refused before any download, and the dialog shows the generic
        // failure message.
        assertEquals("APK_URL_NOT_HTTPS", failedDownload("http://app-updates.example/downloads/jalriren-26092101.apk"));
        assertEquals("The update could not be downloaded. Check your connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The APK file is not written yet, so the download hits a 404.
        assertEquals("APK_HTTP_404", failedDownload(APK_URL));

        write("downloads/jalriren-26092101.apk", "apk bytes");
        // A wrong version code and then a wrong signer must each fail validation. Afterwards no
        // .apk file may remain in the cache.
        archive(NEWER + 1, SIGNER);
        assertEquals("APK_VALIDATION_FAILED", failedDownload(APK_URL));
        archive(NEWER, new Signature(new byte[] {9, 9, 9}));
        assertEquals("APK_VALIDATION_FAILED", failedDownload(APK_URL));
        assertFalse(new File(application.getCacheDir(), "updates/jalriren-26092101.apk").exists());
    }

    @Test
    public void missingInstallPermissionOpensSettingsThenInstallGoesOn() throws Exception {
        // Without install permission, the first start must be the unknown-sources settings screen
        // for this package.
        shadowOf(packageManager).setCanRequestPackageInstalls(false);
        serve(NEWER, "26.9.21-01", APK_URL);
        write("downloads/jalriren-26092101.apk", "apk bytes");
        archive(NEWER, SIGNER);
        ActivityController<MainActivity> controller = launch();

        Intent settings = clickUpdateAndAwaitStart(controller.get());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.jalriren.android", settings.getDataString());
        assertEquals("Allow app installs from this source, then return to continue.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands in for returning from settings; with permission now granted,
        // the resume goes on to the installer.
        controller.pause().resume();
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("com.jalriren.android.update-files", installer.getData().getAuthority());
    }

    @Test
    public void hourlyJobNotifiesAndNotificationForcesCheck() throws Exception {
        serve(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, APK_URL);
        ActivityController<MainActivity> controller = launch();
        JobScheduler jobs = application.getSystemService(JobScheduler.class);
        // Exactly one job must be scheduled under the asserted id: periodic at CHECK_INTERVAL_MS,
        // persisted, and on any network.
        assertEquals(1, jobs.getAllPendingJobs().size());
        JobInfo job = jobs.getPendingJob(920859);
        assertEquals(DirectUpdateJobService.class.getName(), job.getService().getClassName());
        assertEquals(DirectUpdateSupport.CHECK_INTERVAL_MS, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        serve(NEWER, "26.9.21-01", APK_URL);
        DirectUpdateJobService service = Robolectric.buildService(DirectUpdateJobService.class).create().get();
        // A true return means the job keeps working after onStartJob returns, so the test waits
        // for the job to report finished.
        assertTrue(service.onStartJob(null));
        HostSupport.await(() -> shadowOf(service).getIsJobFinished());
        Notification notification = notification();
        assertNotNull(notification);
        // The notification uses the direct-update channel and its update action, and its tap opens
        // MainActivity with the force-check extra.
        assertEquals("jalriren_direct_updates", notification.getChannelId());
        assertEquals("업데이트 하기", notification.actions[0].title.toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(BackgroundUpdateNotifier.EXTRA_FORCE_UPDATE_CHECK, false));

        // The activity's own loop waits an hour; only the forced check asks the server now.
        int before = server.requests().size();
        // As the system delivers it: paused, the new intent, resumed.
        controller.pause().newIntent(tap).resume();
        // The first request after the tap must be the version file fetch; the forced check then
        // completes and shows the dialog.
        HostSupport.await(() -> server.requests().size() > before);
        assertEquals("GET /android/direct-version.json", server.requests().get(before));
        HostSupport.awaitCheck(controller.get());
        HostSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Runs the full activity setup and returns only after the first check, keeping the controller
     * for later lifecycle steps.
     */
    private ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        HostSupport.awaitCheck(controller.get());
        return controller;
    }

    /**
     * Each call launches a new activity, taps update, and waits for the error state. It asserts
     * that nothing was started and returns the error code.
     */
    private String failedDownload(String apkUrl) throws Exception {
        serve(NEWER, "26.9.21-01", apkUrl);
        MainActivity activity = launch().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostSupport.await(() -> "error".equals(HostSupport.status(activity).optString("state")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        return HostSupport.status(activity).getString("lastError");
    }

    private Intent clickUpdateAndAwaitStart(MainActivity activity) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda store the intent it found, since lambdas cannot assign
        // locals.
        Intent[] started = new Intent[1];
        HostSupport.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Looks up the update notification by its fixed id; null means none is posted.
     */
    private Notification notification() {
        return shadowOf(application.getSystemService(NotificationManager.class))
                .getNotification(DirectUpdateSupport.NOTIFICATION_ID);
    }

    /**
     * Overwrites the version file, so the next check made by any activity sees these values.
     */
    private void serve(int versionCode, String versionName, String apkUrl) throws Exception {
        write("android/direct-version.json", new JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("apkUrl", apkUrl)
                .toString());
    }

    /**
     * Creates parent folders as needed and returns the exact bytes written, so tests can compare
     * them with the downloaded file.
     */
    private byte[] write(String path, String text) throws Exception {
        Path file = site.resolve(path);
        Files.createDirectories(file.getParent());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Files.write(file, bytes);
        return bytes;
    }

    /** What the package parser would report for the downloaded archive. */
    private void archive(long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = application.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signingInfo = signingInfo(signer);
        String path = new File(application.getCacheDir(), "updates/jalriren-26092101.download").getAbsolutePath();
        shadowOf(packageManager).setPackageArchiveInfo(path, info);
    }

    /**
     * Built as a shadow instance so its signature list can be set directly.
     */
    private static SigningInfo signingInfo(Signature signer) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }
}
