/*
 * Base plugin type: setParam stores the settings in the shared FunctionCacheHelper, and the show
 * methods only log the subclass name, e.g. "DownloadFunction:showGameBox", so subclasses override
 * the ones they handle.
 */
package com.zenvovel.asdk.functionsdk.framework.api;

import android.app.Activity;

import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.functionsdk.framework.common.FunctionCacheHelper;

import org.json.JSONObject;

/**
 * 功能插件基类,插件按需重写
 */
public class DefaultFunction {

    public void setParam(JSONObject jsonParam) {
        FunctionCacheHelper.getInstance().setParam(jsonParam);
    }

    public void showGameBox(Activity activity) {
        LogUtils.d(getClass().getSimpleName() + ":showGameBox");
    }

    public void showWithdrawal(Activity activity) {
        LogUtils.d(getClass().getSimpleName() + ":showWithdrawal");
    }
}
