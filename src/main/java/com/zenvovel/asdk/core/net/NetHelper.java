/*
 * Supplies the Accept and User-Agent header values; the agent embeds the device API level, e.g.
 * "ASDK (Android 30)".
 */
package com.zenvovel.asdk.core.net;

import android.os.Build;

/**
 * 网络请求的公共请求头
 */
public class NetHelper {
    private static final NetHelper INSTANCE = new NetHelper();

    public static NetHelper getInstance() {
        return INSTANCE;
    }

    public String getAccept() {
        return "application/json";
    }

    public String getUserAgent() {
        return "ASDK (Android " + Build.VERSION.SDK_INT + ")";
    }
}
