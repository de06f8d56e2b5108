/*
 * Checks the function plugin's pages and their JavaScript bridges, each page opened from a game
 * set up by startGame. It covers which box activity showGameBox starts for each box_channel and
 * the withdrawal bridge, including a bindAccount round trip through the server's /bind. It also
 * covers the YuWan box bridge (download, install, launching and uninstalling an app, device ids)
 * and the own box's startDownload choices among enqueueing, installing and launching. The
 * DownloadManager shadow kept in setUp counts requests, which shows whether the SDK started a new
 * download or reused a file already there.
 */
package com.zenvovel.asdk.functionsdk.framework;

import static com.zenvovel.asdk.SdkTestSupport.APK_MIME;
import static com.zenvovel.asdk.SdkTestSupport.PACKAGE;
import static com.zenvovel.asdk.SdkTestSupport.await;
import static com.zenvovel.asdk.SdkTestSupport.downloadInfo;
import static com.zenvovel.asdk.SdkTestSupport.installApp;
import static com.zenvovel.asdk.SdkTestSupport.openStarted;
import static com.zenvovel.asdk.SdkTestSupport.startGame;
import static com.zenvovel.asdk.SdkTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;

import com.zenvovel.asdk.SdkTestSupport;
import com.zenvovel.asdk.functionsdk.download.withdrawal.WithdrawalActivity;
import com.zenvovel.asdk.functionsdk.download.withdrawal.WithdrawalJsInterface;
import com.zenvovel.asdk.functionsdk.download.yuwanbox.YuWanBoxActivity;
import com.zenvovel.asdk.functionsdk.download.yuwanbox.YuWanBoxJsInterface;
import com.zenvovel.asdk.functionsdk.download.zenvovel.DownloadActivity;
import com.zenvovel.asdk.functionsdk.download.zenvovel.DownloadJsInterface;
import com.zenvovel.asdk.stub.SdkServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FunctionSdkTest {
    /**
     * Download data in the form the YuWan page sends; the test expects its file at
     * yu_wan_box_md5/<package>/0/fish.apk.
     */
    private static final String YW_DATA = "{\"downloadUrl\":\"https://cdn.example.com/apps/fish.apk\",\"appName\":\"Fish\",\"packageName\":\"" + PACKAGE + "\"}";
    private SdkServerStandIn server;
    /**
     * Its request count tells whether a call enqueued a new download.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        server = new SdkServerStandIn(SdkTestSupport.AES_KEY).start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Shows the box from the given game and builds the activity it started.
     */
    private static Activity openBox(Activity game) throws Exception {
        FunctionPluginManager.getInstance().showGameBox(game);
        return openStarted(game);
    }

    @Test
    public void gameBoxOpensByChannel() throws Exception {
        Activity own = openBox(startGame(server, 1, "t"));
        assertTrue(own instanceof DownloadActivity);
        assertEquals(SdkTestSupport.BOX_URL, shadowOf(webView(own)).getLastLoadedUrl());

        Activity yuWan = openBox(startGame(server, 2, "t"));
        assertTrue(yuWan instanceof YuWanBoxActivity);
        assertEquals(SdkTestSupport.BOX_URL, shadowOf(webView(yuWan)).getLastLoadedUrl());

        Activity game = startGame(server, 3, "t");
        FunctionPluginManager.getInstance().showGameBox(game);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * Sets the plugin up again with this token, opens the withdrawal page, checks the URL it
     * loaded during create(), and then runs the page through to visible.
     */
    private WithdrawalActivity openWithdrawal(String token) throws Exception {
        Activity game = startGame(server, 1, token);
        FunctionPluginManager.getInstance().showWithdrawal(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<WithdrawalActivity> page = Robolectric.buildActivity(WithdrawalActivity.class, intent).create();
        assertEquals(SdkTestSupport.WITHDRAW_URL, shadowOf(webView(page.get())).getLastLoadedUrl());
        return page.start().resume().visible().get();
    }

    private static WithdrawalJsInterface withdrawalJs(Activity page) {
        // The withdrawal bridge is registered on the page's WebView under the name
        // withdrawalJsInterface.
        return (WithdrawalJsInterface) shadowOf(webView(page)).getJavascriptInterface("withdrawalJsInterface");
    }

    @Test
    public void withdrawalPage() throws Exception {
        WithdrawalActivity page = openWithdrawal("token-1");
        WebView webView = webView(page);
        // Waits until the page has been told to refresh, because that call is not made during the
        // page's setup.
        await(() -> "javascript:WithdrawDeposit.onRefreshPage()".equals(shadowOf(webView).getLastLoadedUrl()));
        WithdrawalJsInterface js = withdrawalJs(page);
        assertEquals("token-1", js.getToken());
        // showBox(1) starts the own box, DownloadActivity, from the withdrawal page.
        js.showBox(1);
        assertEquals(DownloadActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        js.onBack();
        assertTrue(page.isFinishing());
    }

    /** the page's bindAccount call, and what the page is told back */
    private static JSONObject bind(Activity page, int scene) throws Exception {
        WebView webView = webView(page);
        String before = shadowOf(webView).getLastLoadedUrl();
        withdrawalJs(page).bindAccount(scene);
        await(() -> !before.equals(shadowOf(webView).getLastLoadedUrl()));
        String js = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:WithdrawDeposit.onBindFinished(";
        assertTrue(js, js.startsWith(prefix));
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    @Test
    public void bindAccountAnswersThePage() throws Exception {
        WithdrawalActivity page = openWithdrawal("token-1");
        JSONObject first = bind(page, 3);
        assertEquals(200, first.getInt("code"));
        JSONObject data = first.getJSONObject("data");
        assertTrue(data.getBoolean("bind_result"));
        assertFalse(data.getString("user_id").isEmpty());
        assertTrue(data.getBoolean("first_bind"));
        assertEquals(3, data.getInt("scene"));
        assertFalse(bind(page, 3).getJSONObject("data").getBoolean("first_bind"));

        JSONObject noToken = bind(openWithdrawal(""), 3);
        assertFalse(noToken.getJSONObject("data").getBoolean("bind_result"));
        assertEquals(1001, noToken.getInt("code"));
        assertEquals("token is empty", noToken.getString("msg"));
    }

    @Test
    public void yuWanBoxPage() throws Exception {
        Activity box = openBox(startGame(server, 2, "t"));
        YuWanBoxJsInterface js = (YuWanBoxJsInterface) shadowOf(webView(box)).getJavascriptInterface("android");
        js.startDownloadTask(YW_DATA, "ACTION_START");
        assertEquals(1, downloads.getRequestCount());

        File apk = new File(box.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yu_wan_box_md5/" + PACKAGE + "/0/fish.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[10]);
        js.startDownloadTask(YW_DATA, "ACTION_START");
        await(() -> "javascript:download_result(\"success\")".equals(shadowOf(webView(box)).getLastEvaluatedJavascript()));
        Intent install = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        assertEquals(1, downloads.getRequestCount());

        assertFalse(js.isInstall(PACKAGE));
        installApp(PACKAGE);
        assertTrue(js.isInstall(PACKAGE));
        assertTrue(js.launchAppByPackageName(PACKAGE));
        assertEquals(PACKAGE, shadowOf(box).getNextStartedActivity().getComponent().getPackageName());
        js.uninstallApplication(PACKAGE);
        Intent delete = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PACKAGE, delete.getDataString());
        js.closeCurrentUI();
        assertTrue(box.isFinishing());
    }

    @Test
    public void yuWanBoxIdCallsAnswerTheDevicesIds() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Activity box = openBox(startGame(server, 2, "t"));
        YuWanBoxJsInterface js = (YuWanBoxJsInterface) shadowOf(webView(box)).getJavascriptInterface("android");
        String installId = js.getUUid();
        assertFalse(installId.isEmpty());
        assertEquals(SdkTestSupport.OAID, js.getOaid());
        assertEquals("a1b2c3", js.getAndroidId());
        assertEquals("", js.getImei());

        startGame(server, 2, "t");
        assertEquals(installId, js.getUUid());
    }

    @Test
    public void ownBoxPage() throws Exception {
        Activity box = openBox(startGame(server, 1, "t"));
        DownloadJsInterface js = (DownloadJsInterface) shadowOf(webView(box)).getJavascriptInterface("downloadJsInterface");
        js.startDownload("");
        js.startDownload(downloadInfo(""));
        assertEquals(0, downloads.getRequestCount());

        js.startDownload(downloadInfo(APK_MIME));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        File apk = new File(box.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "md5abc/" + PACKAGE + "/3/fish.apk");
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());
        assertEquals("Fish", shadowOf(request).getTitle().toString());
        assertEquals("A fish game", shadowOf(request).getDescription().toString());
        assertEquals(APK_MIME, shadowOf(request).getMimeType().toString());

        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[10]);
        js.startDownload(downloadInfo(APK_MIME));
        Intent install = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("javascript:ops_download.downloadFinished('md5abc')", shadowOf(webView(box)).getLastLoadedUrl());

        installApp(PACKAGE);
        js.startDownload(downloadInfo(APK_MIME));
        assertEquals(PACKAGE, shadowOf(box).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, downloads.getRequestCount());
    }
}
