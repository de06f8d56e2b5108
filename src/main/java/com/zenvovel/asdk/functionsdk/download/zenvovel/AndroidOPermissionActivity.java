/*
 * Asks for the right to install packages and reports the outcome through the static listener. On
 * Android O and later it requests REQUEST_INSTALL_PACKAGES. A grant reports success and finishes.
 * A refusal shows a dialog that either opens this app's unknown-sources settings or reports
 * failure. After returning from settings, success is reported only if canRequestPackageInstalls()
 * is then true. The listener is cleared in onDestroy, so it must be set before each launch; if it
 * is null, results are dropped.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class AndroidOPermissionActivity extends Activity {

    public static final int INSTALL_PACKAGES_REQUEST_CODE = 2001;
    public static AndroidOInstallPermissionListener androidOInstallPermissionListener;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUEST_CODE);
        } else {
            // Below O the activity closes without calling the listener at all.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case INSTALL_PACKAGES_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (androidOInstallPermissionListener != null) {
                        androidOInstallPermissionListener.permissionSuccess();
                    }
                    this.finish();
                } else {
                    showDialog();
                }
            }
            break;
        }
    }

    private void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("安装未知应用权限申请");
        builder.setMessage("请点击设置按钮，开启“允许来自此来源的应用”");
        // Not cancelable, so the dialog cannot be dismissed without a choice; both buttons dismiss
        // it explicitly.
        builder.setCancelable(false);
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startInstallPermissionSettingActivity();
                // The activity stays open here and finishes in onActivityResult once the settings
                // screen returns.
                mAlertDialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                if (androidOInstallPermissionListener != null) {
                    androidOInstallPermissionListener.permissionFail();
                }
                mAlertDialog.dismiss();
                AndroidOPermissionActivity.this.finish();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or the permission still being off, is reported as failure;
        // either way the activity then finishes.
        if (requestCode == 1 && getPackageManager().canRequestPackageInstalls()) {
            if (androidOInstallPermissionListener != null) {
                androidOInstallPermissionListener.permissionSuccess();
            }
        } else {
            if (androidOInstallPermissionListener != null) {
                androidOInstallPermissionListener.permissionFail();
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        androidOInstallPermissionListener = null;
    }
}
