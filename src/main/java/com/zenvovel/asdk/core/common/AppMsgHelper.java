/*
 * Collects device and install identifiers into one process-wide object when init runs, and its
 * getters hand them out later. init first reads or creates a random install ID kept in private
 * SharedPreferences. It then reads the Android ID from secure settings, reads the IMEI only when
 * READ_PHONE_STATE is granted, and stores the OAID passed in. Every field starts as an empty
 * string and null sources become empty strings, so the getters never return null, but they return
 * empty values until init has been called.
 */
package com.zenvovel.asdk.core.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 应用与设备信息,在功能SDK初始化时填充
 */
public class AppMsgHelper {
    private static final String SP_NAME = "asdk_app_msg";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final AppMsgHelper INSTANCE = new AppMsgHelper();

    private String installId = "";
    private String imei = "";
    private String oaid = "";
    private String androidId = "";

    public static AppMsgHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String oaid) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_INSTALL_ID, null);
        // The ID is created only when none is stored, so the same value returns after restarts and
        // a new one appears only after the app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        installId = id;
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = aid == null ? "" : aid;
        imei = readImei(context);
        this.oaid = oaid == null ? "" : oaid;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String readImei(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // API 26 and above use getImei; older releases only offer getDeviceId.
            String id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            // Reached when the platform refuses the read even though the permission check passed,
            // so the caller still gets an empty string rather than an exception.
            return "";
        }
    }

    public String getInstallId() {
        return installId;
    }

    public String getImei() {
        return imei;
    }

    public String getOaid() {
        return oaid;
    }

    public String getAndroidId() {
        return androidId;
    }
}
