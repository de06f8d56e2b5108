/*
 * Entry point of the function SDK, kept as a singleton. init records the device IDs, then
 * reflectively creates each class in FUNCTION_CLASSES and passes it the settings, which the base
 * class stores in FunctionCacheHelper. showGameBox and showWithdrawal forward to the function last
 * given to setCurDownloadFunction, and only log while none has been given. bindAccount posts an
 * RSA-authenticated request built from the cached settings. It routes the reply to the listener
 * registered under the caller's key, looked up only when the reply arrives.
 */
package com.zenvovel.asdk.functionsdk.framework;

import android.app.Activity;
import android.content.Context;

import com.zenvovel.asdk.core.common.AppMsgHelper;
import com.zenvovel.asdk.core.encrypt.rsa.RsaAuthParam;
import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.core.net.OkHttpUtil;
import com.zenvovel.asdk.core.net.RsaAuthHttpListener;
import com.zenvovel.asdk.functionsdk.framework.api.DefaultFunction;
import com.zenvovel.asdk.functionsdk.framework.common.FunctionCacheHelper;
import com.zenvovel.asdk.functionsdk.framework.function.bindaccount.entity.AccountInfo;
import com.zenvovel.asdk.functionsdk.framework.function.bindaccount.listener.BindAccountListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能SDK入口: 初始化时按类名加载功能插件并传入设置
 */
public class FunctionPluginManager {
    /**
     * Fully qualified names loaded at init; a class that cannot be loaded is logged and skipped,
     * so the rest of startup continues.
     */
    private static final String[] FUNCTION_CLASSES = {
            "com.zenvovel.asdk.functionsdk.download.DownloadFunction"
    };
    private static final FunctionPluginManager INSTANCE = new FunctionPluginManager();

    private final Map<String, BindAccountListener> bindAccountListeners = new ConcurrentHashMap<>();
    private volatile DefaultFunction curDownloadFunction;

    public static FunctionPluginManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, JSONObject jsonParam) {
        // optString gives an empty OAID when the settings have no "oaid" key.
        AppMsgHelper.getInstance().init(context.getApplicationContext(), jsonParam.optString("oaid"));
        for (String className : FUNCTION_CLASSES) {
            try {
                // Needs an accessible no-argument constructor; a missing class, a constructor
                // failure or a class that does not extend DefaultFunction all land in the catch.
                DefaultFunction function = (DefaultFunction) Class.forName(className).getDeclaredConstructor().newInstance();
                // The new instance is not kept here; within this method only the side effect of
                // setParam remains.
                function.setParam(jsonParam);
            } catch (ReflectiveOperationException | ClassCastException e) {
                LogUtils.e("load function fail:" + className + "," + e);
            }
        }
    }

    public void setCurDownloadFunction(DefaultFunction function) {
        curDownloadFunction = function;
    }

    public void showGameBox(Activity activity) {
        if (curDownloadFunction == null) {
            LogUtils.e("download function is null,return");
            return;
        }
        curDownloadFunction.showGameBox(activity);
    }

    public void showWithdrawal(Activity activity) {
        if (curDownloadFunction == null) {
            LogUtils.e("download function is null,return");
            return;
        }
        curDownloadFunction.showWithdrawal(activity);
    }

    public void setBindAccountListener(String key, BindAccountListener listener) {
        // A later call with the same key replaces the earlier listener; ConcurrentHashMap rejects
        // a null key or listener with NullPointerException.
        bindAccountListeners.put(key, listener);
    }

    public void removeBindAccountListener(String key) {
        bindAccountListeners.remove(key);
    }

    public void bindAccount(Activity activity, final int scene, final String key) {
        FunctionCacheHelper cache = FunctionCacheHelper.getInstance();
        JSONObject body = new JSONObject();
        try {
            body.put("token", cache.getToken());
            body.put("scene", scene);
        } catch (JSONException e) {
            LogUtils.e("bindAccount body fail:" + e);
        }
        // Runs asynchronously; a listener removed before the reply arrives gets no callback, only
        // a log line.
        OkHttpUtil.postJsonAsyncRsaAuth(cache.getBindUrl(), body.toString(), new RsaAuthParam(cache.getRsaPublicKey()), new RsaAuthHttpListener() {
            @Override
            public void onSuccess(JSONObject data) {
                BindAccountListener listener = bindAccountListeners.get(key);
                if (listener == null) {
                    LogUtils.e("no bind listener:" + key);
                    return;
                }
                // Example: data {"user_id":"u1","first_bind":true} with scene 2 yields
                // AccountInfo("u1", true, 2); missing fields become "" and false.
                listener.onSuccess(new AccountInfo(data.optString("user_id"), data.optBoolean("first_bind"), scene));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                BindAccountListener listener = bindAccountListeners.get(key);
                if (listener == null) {
                    LogUtils.e("no bind listener:" + key);
                    return;
                }
                listener.onFail(scene, errorCode, errorMsg);
            }
        });
    }
}
