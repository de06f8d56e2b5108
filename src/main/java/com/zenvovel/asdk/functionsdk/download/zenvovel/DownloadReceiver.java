/*
 * Handles DownloadManager completion broadcasts. It resolves the finished download to a URI that
 * suits the running Android version. When the file's MIME type is an APK, it records a finish
 * event, hands the URI to InstallUtil to check permission and install, and then records an install
 * event. Each event's md5, package name and position come from the last four segments of the path.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zenvovel.asdk.core.util.NumberUtil;
import com.zenvovel.asdk.functionsdk.download.tracker.DEventInfo;
import com.zenvovel.asdk.functionsdk.download.tracker.DownloadTracker;

import java.io.File;

/**
 * 下载完成广播接收器
 */
public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "ASDK.FD";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "FileDownloadReceiver:onReceive");
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 is the default when the broadcast carries no id.
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "EXTRA_DOWNLOAD_ID:" + downloadApkId);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            //通过id获取apk文件类型
            String mimeType = dm.getMimeTypeForDownloadedFile(downloadApkId);
            Log.d(TAG, "mimeType:" + mimeType);
            //安装应用
            Uri downloadApkUri = null;

            // Below M the DownloadManager URI is used directly; M up to N uses a file URI from the
            // queried path; N and later need a FileProvider content URI whose authority,
            // packageName + ".fileProvider", must match a provider declared for the app. Each
            // branch returns silently if the file cannot be resolved.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                downloadApkUri = dm.getUriForDownloadedFile(downloadApkId);
                if (downloadApkUri == null) {
                    return;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                File apkPath = InstallUtil.queryDownloadedApk(context, downloadApkId);
                if (apkPath == null) {
                    return;
                }
                downloadApkUri = Uri.fromFile(apkPath);
            } else {
                File apkPath = InstallUtil.queryDownloadedApk(context, downloadApkId);
                if (apkPath == null) {
                    return;
                }
                Log.d(TAG, "apkPath:" + apkPath.getAbsolutePath());
                downloadApkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkPath);
            }
            // Other MIME types are ignored; both events are built from the same path, the install
            // event after checkPermissionAndInstall returns.
            if ("application/vnd.android.package-archive".equals(mimeType)) {
                DEventInfo dEventInfo = getDEventInfo(context, downloadApkUri.getPath());
                DownloadTracker.onFinishDownload(dEventInfo);
                InstallUtil.checkPermissionAndInstall(context, downloadApkUri);
                DEventInfo installInfo = getDEventInfo(context, downloadApkUri.getPath());
                DownloadTracker.onDownloadInstall(installInfo);
            }

        }
    }

    public DEventInfo getDEventInfo(Context context, String apkPath) {
        if (apkPath == null) {
            return null;
        }
        // A path ending /abc/com.foo/3/game.apk gives md5 "abc", package "com.foo", position "3",
        // and the length of that file under the app's external Downloads directory (0 if it is not
        // there). With fewer than four segments the fields stay empty and size stays 0.
        String[] split = apkPath.split(File.separator);
        String md5 = "";
        String packageName = "";
        String position = "";
        long size = 0;
        if (split.length >= 4) {
            String fileName = split[split.length - 1];
            position = split[split.length - 2];
            packageName = split[split.length - 3];
            md5 = split[split.length - 4];
            File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), md5 + File.separator + packageName + File.separator + position + File.separator + fileName);
            size = apkFile.length();
        }
        return new DEventInfo.Builder().index(NumberUtil.parseInteger(position)).package_name(packageName).md5(md5).size(size).build();
    }
}
