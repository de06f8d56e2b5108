/*
 * Hosts the game box web page and lets it drive downloads, installs and app launches through the
 * interface named android. The page passes JSON download requests, which YwBoxDownloadInfo
 * converts to ADownloadInfo before the inherited click, download, install and open handlers run.
 * Download completion and package add or remove callbacks go the other way, calling the page's
 * download_result function with a status string. The page can also query install state and read
 * device identifiers from AppMsgHelper.
 */
package com.zenvovel.asdk.functionsdk.download.yuwanbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.zenvovel.asdk.core.common.AppMsgHelper;
import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.functionsdk.download.zenvovel.InstallUtil;
import com.zenvovel.asdk.functionsdk.download.zenvovel.entity.ADownloadInfo;
import com.zenvovel.asdk.functionsdk.download.base.DownloadBaseActivity;
import com.zenvovel.asdk.functionsdk.framework.common.FunctionCacheHelper;

import java.io.File;

public class YuWanBoxActivity extends DownloadBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void setJsInterface() {

        mWebView.addJavascriptInterface(new YuWanBoxJsInterface() {
            @JavascriptInterface
            @Override
            public boolean isInstall(final String packageName) {
                LogUtils.d("data:" + packageName);
                // Checks the package through InstallUtil with this activity as the context, and
                // returns the result to the page synchronously.
                boolean isInstall = InstallUtil.isInstall(getActivity(),packageName);
                LogUtils.d("isInstall:" + isInstall);
                return isInstall;
            }

            @JavascriptInterface
            @Override
            public void startDownloadTask(final String data,String action) {
                LogUtils.d("data:" + data);
                LogUtils.d("action:" + action);
                // Malformed JSON leaves the converted fields null rather than throwing, because
                // YwBoxDownloadInfo catches the parse error.
                ADownloadInfo aDownloadInfo = new YwBoxDownloadInfo(data).toADownloadInfo();

                // Only ACTION_START does anything; any other action is only logged.
                if ("ACTION_START".equals(action)){
                    onClickDownload(aDownloadInfo);
                    File file = aDownloadInfo.getDownloadFile(getActivity());
                    // 已下载过则直接安装，否则开始下载
                    if (file.exists()){
                        LogUtils.d("invokeJSMethod:success");
                        invokeJSMethod("download_result","success");
                        onStartInstall(aDownloadInfo);
                    }else {
                        LogUtils.d("invokeJSMethod:start");
                        onStartDownload(aDownloadInfo);
                    }
                }

            }

            @JavascriptInterface
            @Override
            public void download_result(String status) {
                LogUtils.d("status:" + status);
            }

            @JavascriptInterface
            @Override
            public int getDownloadProgress() {
                LogUtils.d("getDownloadProgress");
                return 50;
            }

            @JavascriptInterface
            @Override
            public void uninstallApplication(String packageName) {
                LogUtils.d("uninstallApplication" + packageName);
                // Builds a package: URI such as package:com.example.game for ACTION_DELETE, which
                // opens the system uninstall prompt.
                Uri uri = Uri.fromParts("package",packageName,null);
                Intent intent = new Intent(Intent.ACTION_DELETE,uri);
                startActivity(intent);
            }

            @JavascriptInterface
            @Override
            public void installApp(String data) {
                LogUtils.d("data:" + data);

            }

            @JavascriptInterface
            @Override
            public String getUUid() {
                LogUtils.d("getUUid:" + AppMsgHelper.getInstance().getInstallId());
                return AppMsgHelper.getInstance().getInstallId();
            }

            @JavascriptInterface
            @Override
            public void closeCurrentUI() {
                LogUtils.d("closeCurrentUI");
                finish();
            }

            @JavascriptInterface
            @Override
            public boolean launchAppByPackageName(String packageName) {
                LogUtils.d("data:" + packageName);
                // Only the package name is set; both the click event and the open event run, and
                // the method then returns true in every case.
                ADownloadInfo aDownloadInfo = new ADownloadInfo.Builder()
                        .package_name(packageName)
                        .build();
                onClickDownload(aDownloadInfo);
                onOpenApp(aDownloadInfo);
                return true;
            }

            @JavascriptInterface
            @Override
            public String getImei() {
                LogUtils.d("getImei:" + AppMsgHelper.getInstance().getImei());
                return AppMsgHelper.getInstance().getImei();
            }

            @JavascriptInterface
            @Override
            public String getImeiAll() {
                LogUtils.d("getImei:" + AppMsgHelper.getInstance().getImei());
                // Returns the same value as getImei.
                return AppMsgHelper.getInstance().getImei();
            }

            @JavascriptInterface
            @Override
            public String getOaid() {
                LogUtils.d("getOaid:" + AppMsgHelper.getInstance().getOaid());
                return AppMsgHelper.getInstance().getOaid();
            }

            @JavascriptInterface
            @Override
            public String getAndroidId() {
                LogUtils.d("getAndroidId:" + AppMsgHelper.getInstance().getAndroidId());
                return AppMsgHelper.getInstance().getAndroidId();
            }

            @JavascriptInterface
            @Override
            public String getAppInfos() {
                LogUtils.d("getAppInfos");
                return "";
            }

            @JavascriptInterface
            @Override
            public String getDevicesInfo() {
                LogUtils.d("getDevicesInfo");
                return "";
            }
        },"android");
    }

    /**
     * Tells the page the download finished with status success, the same string sent when the file
     * already existed.
     */
    @Override
    public void onDownloadComplete(Context context, Intent intent) {
        LogUtils.d("onDownloadComplete");
        invokeJSMethod("download_result","success");
    }

    /**
     * Reports installed and uninstalled to the page; together with success, these are the statuses
     * download_result receives from this class.
     */
    @Override
    public void onPackageAdded(Context context, Intent intent) {
        LogUtils.d("onPackageAdded");
        invokeJSMethod("download_result","installed");
    }

    @Override
    public void onPackageRemoved(Context context, Intent intent) {
        LogUtils.d("onPackageRemoved");
        invokeJSMethod("download_result","uninstalled");
    }



    @Override
    public String url() {
        return FunctionCacheHelper.getInstance().getGameBoxUrl();
    }

    /**
     * Builds a call such as javascript:download_result("success"), or download_result() when args
     * is null, and posts it to the WebView from the UI thread. On API levels below 19, nothing is
     * evaluated.
     */
    private void invokeJSMethod(final String methodName,final String args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder js = new StringBuilder();
                        js.append("javascript:").append(methodName).append("(");
                        if (args != null) {
                            js.append("\"").append(args).append("\"");
                        }
                        js.append(")");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mWebView.evaluateJavascript(js.toString(), null);
                        }
                    }
                });
            }
        });
    }
}
