/*
 * Covers what happens after downloads end and packages change. One finished download is shown
 * reaching both box pages, each in its own JavaScript form. The download receiver is shown opening
 * the APK installer and sending its tracking events, while ignoring non-APK and cancelled
 * downloads. The install-permission page is driven through grant, refusal and the settings route.
 * Each test gets its own server, and setUp lets the app install packages, so only the permission
 * test, which turns that off, sees the permission page.
 */
package com.zenvovel.asdk.functionsdk.download;

import static com.zenvovel.asdk.SdkTestSupport.APK_MIME;
import static com.zenvovel.asdk.SdkTestSupport.PACKAGE;
import static com.zenvovel.asdk.SdkTestSupport.await;
import static com.zenvovel.asdk.SdkTestSupport.openStarted;
import static com.zenvovel.asdk.SdkTestSupport.startGame;
import static com.zenvovel.asdk.SdkTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.zenvovel.asdk.SdkTestSupport;
import com.zenvovel.asdk.functionsdk.download.zenvovel.AndroidOPermissionActivity;
import com.zenvovel.asdk.functionsdk.download.zenvovel.DownloadJsInterface;
import com.zenvovel.asdk.functionsdk.download.zenvovel.InstallUtil;
import com.zenvovel.asdk.functionsdk.framework.FunctionPluginManager;
import com.zenvovel.asdk.stub.SdkServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Registers the DownloadService shadow for every test here, so the SDK can ask DownloadManager for
 * a finished download's mime type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadCompletionTest.DownloadService.class)
public class DownloadCompletionTest {
    private SdkServerStandIn server;
    private Context app;

    /** The host's download service also tells a download's mime type, which Robolectric's leaves out. */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {
        /**
         * Answers with the mime type set on the enqueued request, or null when the shadow holds no
         * request for that id.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            DownloadManager.Request request = getRequest(id);
            return request == null ? null : shadowOf(request).getMimeType().toString();
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps its event list empty at the start, which the event counts
        // awaited below rely on.
        server = new SdkServerStandIn(SdkTestSupport.AES_KEY).start();
        app = RuntimeEnvironment.getApplication();
        // With install permission already granted, installs are started directly instead of
        // through the permission page.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** a finished download of the host's service: its file, and the broadcast it sends */
    private long completeDownload(String childPath, String mime) throws Exception {
        // The file sits under the app's external Downloads folder at childPath, for example
        // md5abc/<package>/3/fish.apk, whose segments the SDK reads as md5, package name and
        // index.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), childPath);
        file.getParentFile().mkdirs();
        // 1234 zero bytes, so the events are expected to report a_size 1234.
        Files.write(file.toPath(), new byte[1234]);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request points at the same file and carries the mime type, so the SDK can find both
        // by the download id.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.example.com/" + file.getName()))
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, childPath)
                .setMimeType(mime));
        // Idling the main looper runs every receiver of the broadcast before this helper returns,
        // so callers can assert right away.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    @Test
    public void boxesHearDownloadCompleteAndPackageChanges() throws Exception {
        // Two box pages stay open: the own box from box_channel 1 and, after the plugin is set up
        // again with channel 2, the YuWan box. Both are launched from the first game activity.
        Activity game = startGame(server, 1, "t");
        FunctionPluginManager.getInstance().showGameBox(game);
        Activity own = openStarted(game);
        startGame(server, 2, "t");
        FunctionPluginManager.getInstance().showGameBox(game);
        Activity yuWan = openStarted(game);

        completeDownload("md5abc/" + PACKAGE + "/3/fish.apk", APK_MIME);
        // One completion reaches both pages. The own box gets a loadUrl call with the md5 from the
        // first path segment, and the YuWan box gets an evaluated success call.
        assertEquals("javascript:ops_download.downloadFinished('md5abc')", shadowOf(webView(own)).getLastLoadedUrl());
        assertEquals("javascript:download_result(\"success\")", shadowOf(webView(yuWan)).getLastEvaluatedJavascript());

        // Package added and removed broadcasts for the same package reach the YuWan box as
        // installed and uninstalled.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:download_result(\"installed\")", shadowOf(webView(yuWan)).getLastEvaluatedJavascript());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PACKAGE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:download_result(\"uninstalled\")", shadowOf(webView(yuWan)).getLastEvaluatedJavascript());
    }

    /**
     * Returns the params of the first event with this id and a_md5, or null if none; a null makes
     * the caller's next getter throw, which fails the test.
     */
    private JSONObject params(String eventId, String md5) throws Exception {
        for (JSONObject event : server.getEvents()) {
            JSONObject params = event.getJSONObject("event_params");
            if (eventId.equals(event.getString("event_id")) && md5.equals(params.getString("a_md5"))) {
                return params;
            }
        }
        return null;
    }

    @Test
    public void downloadReceiverInstallsTheApkAndSendsEvents() throws Exception {
        startGame(server, 1, "t");
        completeDownload("md5abc/" + PACKAGE + "/3/fish.apk", APK_MIME);
        // The installer is started from the application context, not from an activity.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        // The installer gets a content URI from the app's fileProvider under download/, keeping
        // the same relative path as the file on disk.
        assertEquals("content://" + app.getPackageName() + ".fileProvider/download/md5abc/" + PACKAGE + "/3/fish.apk",
                install.getDataString());
        // Each APK download produces two events, a_finish_dl and a_dl_inst, and both carry the
        // package, index 3 and size 1234 taken from the path and file.
        await(() -> server.getEvents().size() == 2);
        for (String eventId : new String[]{"a_finish_dl", "a_dl_inst"}) {
            JSONObject params = params(eventId, "md5abc");
            assertEquals(PACKAGE, params.getString("a_package_name"));
            assertEquals(3, params.getInt("a_index"));
            assertEquals(1234, params.getLong("a_size"));
        }

        // A non-numeric index segment such as beta is reported as a_index 0.
        completeDownload("md5beta/" + PACKAGE + "/beta/fish.apk", APK_MIME);
        await(() -> server.getEvents().size() == 4);
        assertEquals(0, params("a_finish_dl", "md5beta").getInt("a_index"));

        // Cleared first so an installer intent left from an earlier download cannot satisfy the
        // null check below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A text/plain download starts no installer.
        completeDownload("md5txt/" + PACKAGE + "/1/readme.txt", "text/plain");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a cancelled download leaves no file behind, yet its broadcast comes
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // No destination is set and the request is removed before the broadcast, so the SDK gets
        // an id with no file behind it, and no installer starts.
        long cancelled = dm.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.example.com/gone.apk")).setMimeType(APK_MIME));
        dm.remove(cancelled);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, cancelled));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Has InstallUtil ask to install while permission is off. It checks that
     * AndroidOPermissionActivity is launched and requests REQUEST_INSTALL_PACKAGES, then returns
     * the page so each case can answer the request its own way.
     */
    private AndroidOPermissionActivity askForInstallPermission(Activity game, Uri apk) {
        InstallUtil.checkPermissionAndInstall(game, apk);
        Intent ask = shadowOf(game).getNextStartedActivity();
        assertEquals(AndroidOPermissionActivity.class.getName(), ask.getComponent().getClassName());
        AndroidOPermissionActivity page = Robolectric.buildActivity(AndroidOPermissionActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(game).clearNextStartedActivities(); // the system's permission page
        return page;
    }

    @Test
    public void installAsksForThePermissionFirst() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // A plain activity is enough, as InstallUtil is called directly without the plugin being
        // set up.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Uri apk = Uri.parse("content://" + app.getPackageName() + ".fileProvider/download/fish.apk");
        String[] permission = {Manifest.permission.REQUEST_INSTALL_PACKAGES};

        AndroidOPermissionActivity granted = askForInstallPermission(game, apk);
        granted.onRequestPermissionsResult(AndroidOPermissionActivity.INSTALL_PACKAGES_REQUEST_CODE, permission,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk, install.getData());
        assertTrue(granted.isFinishing());

        AndroidOPermissionActivity refused = askForInstallPermission(game, apk);
        refused.onRequestPermissionsResult(AndroidOPermissionActivity.INSTALL_PACKAGES_REQUEST_CODE, permission,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text shown when permission is refused.
        assertEquals("授权失败，无法安装应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(refused.isFinishing());

        // the user turns the permission on in the settings, which answer "cancelled"
        AndroidOPermissionActivity enabled = askForInstallPermission(game, apk);
        enabled.onRequestPermissionsResult(AndroidOPermissionActivity.INSTALL_PACKAGES_REQUEST_CODE, permission,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(enabled).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Turned on before the settings result comes back, standing for the user allowing installs
        // there.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(enabled).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(apk, shadowOf(game).getNextStartedActivity().getData());
        assertTrue(enabled.isFinishing());
    }
}
