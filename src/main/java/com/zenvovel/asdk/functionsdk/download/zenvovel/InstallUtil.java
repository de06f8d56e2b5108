/*
 * Static helpers that run app downloads through the system DownloadManager, install the resulting
 * APK and check or launch installed packages. download enqueues a request whose destination is the
 * same app-private path that ADownloadInfo.getDownloadFile returns, so install code can later find
 * the file there. checkPermissionAndInstall installs directly or, on Android 8+ without the
 * unknown-sources grant, first routes through AndroidOPermissionActivity using a static listener.
 * getUri and queryDownloadedApk convert between the file on disk and the forms the installer and
 * DownloadManager use.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenvovel.asdk.functionsdk.download.zenvovel.entity.ADownloadInfo;

import java.io.File;
import java.util.List;

public class InstallUtil {
    private static final String TAG = "ASDK.FD";


    public static void download(Context context, ADownloadInfo aDownloadInfo) {
        Log.d(TAG, "download");
        // getDownloadFile returns null when the child path resolves outside the Downloads dir; no
        // request is enqueued then.
        if (aDownloadInfo.getDownloadFile(context.getApplicationContext()) == null) {
            Log.e(TAG, "download path is invalid");
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(aDownloadInfo.getDownloadUri());
        request.setTitle(aDownloadInfo.getGame_name());
        request.setDescription(aDownloadInfo.getGame_summary());
        // The system notification shows progress and stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //下载到应用外部私有目录 /Android/data/包名/files/Download 下
        request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, aDownloadInfo.getFileChildPath());
        request.setMimeType(aDownloadInfo.getMime());
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned download id is not kept; completion is observed through the
        // ACTION_DOWNLOAD_COMPLETE broadcast instead.
        dm.enqueue(request);
        Toast.makeText(context.getApplicationContext(), "文件下载中...", Toast.LENGTH_LONG).show();
    }

    private static void installApk(Context context, Uri uri) {
        Log.d(TAG, "installApk");
        Intent intentInstall = new Intent();
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //增加读权限
        intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentInstall.setAction(Intent.ACTION_VIEW);
        intentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intentInstall);
    }

    public static void checkPermissionAndInstall(Context context, final Uri uri) {
        Log.d(TAG, "checkPermissionAndInstall");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, installing APKs needs the per-app install-unknown-apps grant, which
            // canRequestPackageInstalls reports.
            boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                //请求安装未知应用来源的权限
                AndroidOPermissionActivity.androidOInstallPermissionListener = new AndroidOInstallPermissionListener() {
                    @Override
                    public void permissionSuccess() {
                        installApk(context, uri);
                    }

                    @Override
                    public void permissionFail() {
                        Toast.makeText(context.getApplicationContext(), "授权失败，无法安装应用", Toast.LENGTH_LONG).show();
                    }
                };
                Intent intent = new Intent(context, AndroidOPermissionActivity.class);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                installApk(context, uri);
            }
        } else {
            installApk(context, uri);
        }
    }

    public static File queryDownloadedApk(Context context, long downloadId) {
        Log.d(TAG, "queryDownloadedApk:downloadId:" + downloadId);
        File targetApkFile = null;
        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        try {
            // Filtering by id yields at most one row; a missing row leaves the result null.
            cursor = downloadManager.query(query.setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String uriString = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(uriString)) {
                    targetApkFile = new File(Uri.parse(uriString).getPath());
                }
            }
        } finally {
            // The cursor is closed even when the query or column reads throw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return targetApkFile;
    }

    public static Uri getUri(Context context, File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(file);
        } else {
            Log.d(TAG, "getUri:filePath:" + file.getAbsolutePath());
            //7.0 使用共享文件的形式
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        }
        return fileUri;
    }

    public static boolean isInstall(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "context or packageName is empty,return false");
            return false;
        }

        //获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        packageManager.getLaunchIntentForPackage(packageName);
        //逐一比对已安装程序的包名
        if (packageInfos != null) {
            // Linear scan over the name of every installed package; the first exact match returns
            // true.
            for (int i = 0; i < packageInfos.size(); i++) {
                String pn = packageInfos.get(i).packageName;
                if (packageName.equals(pn)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startApp(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity; either case is only logged.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            Log.e(TAG, "start app");
            context.startActivity(launchIntent);
        } else {
            Log.e(TAG, packageName + " not install");
        }
    }

}
