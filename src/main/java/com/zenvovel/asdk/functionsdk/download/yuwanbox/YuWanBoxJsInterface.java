/*
 * Declares the methods the game box page can call through the WebView: install checks, download
 * requests, uninstall, app launch, closing the screen and reading device identifiers.
 * YuWanBoxActivity implements it as an anonymous class and registers it under the name android.
 */
package com.zenvovel.asdk.functionsdk.download.yuwanbox;

import android.webkit.JavascriptInterface;

public interface YuWanBoxJsInterface {

    @JavascriptInterface
    void uninstallApplication(String packageName);

    @JavascriptInterface
    void installApp(String appName);

    /**
     * data is a JSON object read by YwBoxDownloadInfo; action selects the step, and ACTION_START
     * is the only one acted on.
     */
    @JavascriptInterface
    void startDownloadTask(String data, String action);

    @JavascriptInterface
    int getDownloadProgress();

    @JavascriptInterface
    void download_result(String result);

    @JavascriptInterface
    boolean isInstall(String packageName);

    @JavascriptInterface
    String getUUid();

    @JavascriptInterface
    void closeCurrentUI();

    @JavascriptInterface
    boolean launchAppByPackageName(String packageName);

    @JavascriptInterface
    String getImei();

    @JavascriptInterface
    String getImeiAll();

    @JavascriptInterface
    String getOaid();

    @JavascriptInterface
    String getAndroidId();

    @JavascriptInterface
    String getAppInfos();

    @JavascriptInterface
    String getDevicesInfo();
}
