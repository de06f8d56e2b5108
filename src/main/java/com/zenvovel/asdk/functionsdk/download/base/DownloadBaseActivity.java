/*
 * Hosts a WebView page that lets the user download, install and open apps, and reports each step
 * to DownloadTracker. onCreate registers two broadcast receivers that route download-complete and
 * package added/removed events to abstract hooks the subclass implements, and onDestroy
 * unregisters both. The public on* helpers take an ADownloadInfo, hand the device work to
 * InstallUtil and then record a tracker event built from the same info. Subclasses also supply the
 * page url and the JavaScript interface.
 */
package com.zenvovel.asdk.functionsdk.download.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.functionsdk.download.zenvovel.InstallUtil;
import com.zenvovel.asdk.functionsdk.download.zenvovel.entity.ADownloadInfo;
import com.zenvovel.asdk.functionsdk.download.tracker.DEventInfo;
import com.zenvovel.asdk.functionsdk.download.tracker.DownloadTracker;
import com.zenvovel.asdk.functionsdk.framework.function.base.BaseWebViewActivity;

import java.io.File;

public abstract class DownloadBaseActivity extends BaseWebViewActivity {
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so onDestroy relies on
     * onCreate having run.
     */
    protected BroadcastReceiver downLoadReceiver;
    protected BroadcastReceiver packageReceiver;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dispatches by intent action to the abstract hooks; an action matched by no case is only
        // logged.
        downLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtils.d("action:" + action);
                switch (action){
                    case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                        LogUtils.d("ACTION_DOWNLOAD_COMPLETE");
                        onDownloadComplete(context,intent);
                        break;
                    case Intent.ACTION_PACKAGE_ADDED:
                        LogUtils.d("ACTION_PACKAGE_ADDED");
                        onPackageAdded(context,intent);
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        LogUtils.d("ACTION_PACKAGE_REMOVED");
                        onPackageRemoved(context,intent);
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // This filter holds only the download-complete action, so DownloadManager completion
        // broadcasts reach onDownloadComplete through this receiver.
        registerReceiver(downLoadReceiver,intentFilter);

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtils.d("action:" + action);
                switch (action){
                    case Intent.ACTION_PACKAGE_ADDED:
                        onPackageAdded(context,intent);
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        onPackageRemoved(context,intent);
                        break;
                }
            }
        };

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, so without this scheme
        // the filter would match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver,intentFilter);

        DownloadTracker.onShowRecommendationList();
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered before super.onDestroy; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(downLoadReceiver);
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    protected abstract void setJsInterface();

    @Override
    public abstract String url();

    @Override
    public Activity getActivity() {
        return this;
    }

    public abstract void onDownloadComplete(Context context, Intent intent);
    public abstract void onPackageAdded(Context context, Intent intent);
    public abstract void onPackageRemoved(Context context, Intent intent);

    public void onClickDownload(ADownloadInfo aDownloadInfo) {
        DEventInfo dEventInfo = aDownloadInfo.getDEventInfo();
        DownloadTracker.onClickDownload(dEventInfo);
    }

    /**
     * Resolves the APK from the same child path used as the download destination; a null file
     * means the path resolved outside the app's Downloads dir, so nothing is installed or tracked.
     */
    public void onStartInstall(ADownloadInfo aDownloadInfo) {
        File apkFile = aDownloadInfo.getDownloadFile(this);
        if (apkFile == null) {
            LogUtils.d("install path is invalid");
            return;
        }
        InstallUtil.checkPermissionAndInstall(this,InstallUtil.getUri(this,apkFile));
        DEventInfo dEventInfo = aDownloadInfo.getDEventInfo();
        DownloadTracker.onStartInstall(dEventInfo);
    }

    public void onStartDownload(ADownloadInfo aDownloadInfo) {
        // The start-download event is recorded right after this call, including when download
        // returns early for an invalid path.
        InstallUtil.download(this, aDownloadInfo);
        DEventInfo dEventInfo = aDownloadInfo.getDEventInfo();
        DownloadTracker.onStartDownload(dEventInfo);
    }

    public void onOpenApp(ADownloadInfo aDownloadInfo) {
        // Launching and tracking are posted to the UI thread, so this method can be called from
        // any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InstallUtil.startApp(getActivity(),aDownloadInfo.getPackage_name());
                DEventInfo dEventInfo = aDownloadInfo.getDEventInfo();
                DownloadTracker.onOpenApp(dEventInfo);
            }
        });

    }
}
