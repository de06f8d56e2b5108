/*
 * Sends debug and error messages to logcat under one tag, turning a null message into the text
 * "null".
 */
package com.zenvovel.asdk.core.log;

import android.util.Log;

/**
 * SDK日志,统一TAG
 */
public class LogUtils {
    private static final String TAG = "ASDK";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
