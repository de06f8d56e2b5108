/*
 * Holds the function SDK's settings JSON and reads named fields from it on demand; the opt getters
 * turn a missing key into "" or 0 rather than an exception.
 */
package com.zenvovel.asdk.functionsdk.framework.common;

import org.json.JSONObject;

/**
 * 功能SDK的设置,来自游戏传入初始化的JSON
 */
public class FunctionCacheHelper {
    private static final FunctionCacheHelper INSTANCE = new FunctionCacheHelper();

    /**
     * Volatile and replaced as a whole, so readers see either the old object or the new one; null
     * becomes an empty object so the getters never meet null.
     */
    private volatile JSONObject param = new JSONObject();

    public static FunctionCacheHelper getInstance() {
        return INSTANCE;
    }

    public void setParam(JSONObject param) {
        this.param = param == null ? new JSONObject() : param;
    }

    public int getBoxChannel() {
        return param.optInt("box_channel");
    }

    public String getGameBoxUrl() {
        return param.optString("game_box_url");
    }

    public String getWithdrawUrl() {
        return param.optString("withdraw_url");
    }

    public String getToken() {
        return param.optString("token");
    }

    public String getBindUrl() {
        return param.optString("bind_url");
    }

    public String getRsaPublicKey() {
        return param.optString("rsa_public_key");
    }
}
