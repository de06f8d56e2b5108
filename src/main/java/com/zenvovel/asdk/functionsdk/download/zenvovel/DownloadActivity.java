/*
 * Shows a game-box WebView page, whose URL comes from FunctionCacheHelper, and links it to Java
 * through the "downloadJsInterface" object. Java answers by calling
 * ops_download.downloadFinished(md5) in the page. A startDownload call parses its JSON into
 * ADownloadInfo. It then opens the installed app, installs a file already on disk, or starts a
 * download. Download-complete callbacks from the base class map the finished file back to its md5
 * and notify the page.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.functionsdk.download.zenvovel.entity.ADownloadInfo;
import com.zenvovel.asdk.functionsdk.download.base.DownloadBaseActivity;
import com.zenvovel.asdk.functionsdk.framework.common.FunctionCacheHelper;

import java.io.File;

/**
 * 自有下载箱With JS回调
 */

public class DownloadActivity extends DownloadBaseActivity {
    private static final String TAG = "ASDK.FD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super.onBackPressed().
        this.finish();
    }

    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    @Override
    public void setJsInterface() {
        LogUtils.d("JS:addJavascriptInterface");
        DownloadJsInterface jsInterface = new DownloadJsInterface() {

            @JavascriptInterface
            @Override
            public void onBack() {
                DownloadActivity.this.finish();
            }

            // Runs on a WebView background thread rather than the UI thread; an empty string from
            // the page is ignored.
            @JavascriptInterface
            @Override
            public void startDownload(String fileInfoJson) {
                if (TextUtils.isEmpty(fileInfoJson)) {
                    LogUtils.d("fileInfoJson is empty,return");
                    return;
                }
                LogUtils.d("fileInfoJson:" + fileInfoJson);
                ADownloadInfo downloadInfo = new ADownloadInfo(fileInfoJson);
                DownloadActivity.this.onDownloadClicked(downloadInfo);
            }
        };
        mWebView.addJavascriptInterface(jsInterface, "downloadJsInterface");
    }

    @Override
    public void onDownloadComplete(Context context, Intent intent) {
        //下载完成
        long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        File downloadedApk = InstallUtil.queryDownloadedApk(context, downloadApkId);
        File md5File = downloadedApk.getParentFile().getParentFile().getParentFile();
        String md5 = md5File.getName();
        Log.d(TAG, "DownloadActivity:EXTRA_DOWNLOAD_ID:" + downloadApkId + ",md5:" + md5);
        notifyDownloadFinished(md5);
    }


    @Override
    public void onPackageAdded(Context context, Intent intent) {

    }

    @Override
    public void onPackageRemoved(Context context, Intent intent) {

    }

    @Override
    public String url() {
        return FunctionCacheHelper.getInstance().getGameBoxUrl();
    }

    /**
     * onClickDownload always runs first. Not installed and no mime: stop. Not installed but the
     * file is on disk: install it and tell the page it is finished. Not installed and no file:
     * start the download. Installed: open the app and tell the page it is finished.
     */
    protected void onDownloadClicked(ADownloadInfo downloadInfo) {
        onClickDownload(downloadInfo);
        if (!InstallUtil.isInstall(this, downloadInfo.getPackage_name())) {
            if (TextUtils.isEmpty(downloadInfo.getMime())) {//没有mime类型,不处理
                LogUtils.d("mime is empty,return");
                return;
            }
            File file = downloadInfo.getDownloadFile(this);
            if (file != null && file.exists()) {//下载完成,安装
                onStartInstall(downloadInfo);
                notifyDownloadFinished(downloadInfo.getMd5());
            } else {
                onStartDownload(downloadInfo);
            }
        } else {//已安装,直接打开
            onOpenApp(downloadInfo);
            notifyDownloadFinished(downloadInfo.getMd5());
        }
    }

    /**
     * 通知JS已下载完成
     */
    private void notifyDownloadFinished(final String fileMd5) {
        LogUtils.d("notifyDownloadFinished");
        // loadUrl must run on the UI thread, and this is also reached from the JavaScript bridge
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The md5 sits inside single quotes in the script, so it must not contain a quote
                // character.
                mWebView.loadUrl("javascript:ops_download.downloadFinished('" + fileMd5 + "')");
            }
        });
    }
}
