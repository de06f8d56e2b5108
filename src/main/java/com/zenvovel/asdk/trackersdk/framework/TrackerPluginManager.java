/*
 * Tracker entry point. init sets the AES key and the target URL, and onEvent turns each event into
 * JSON and posts it through OkHttpUtil's AES variant, logging the outcome. Until init supplies a
 * non-empty track_url, events are only logged at debug level and dropped.
 */
package com.zenvovel.asdk.trackersdk.framework;

import android.text.TextUtils;

import com.zenvovel.asdk.core.encrypt.aes.TrackerAesHelper;
import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.core.net.OkHttpUtil;
import com.zenvovel.asdk.trackersdk.framework.entity.EventData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打点SDK入口: 事件以AES加密的JSON发往track_url
 */
public class TrackerPluginManager {
    private static final TrackerPluginManager INSTANCE = new TrackerPluginManager();

    /**
     * Volatile so a URL set by init on one thread is seen by events fired from others.
     */
    private volatile String trackUrl = "";

    public static TrackerPluginManager getInstance() {
        return INSTANCE;
    }

    public void init(JSONObject jsonParam) {
        TrackerAesHelper.getInstance().setKey(jsonParam.optString("aes_key"));
        trackUrl = jsonParam.optString("track_url");
    }

    public void onEvent(EventData eventData) {
        // Final so the anonymous callbacks can include the event text in their log lines.
        final String event;
        try {
            event = eventData.toJson().toString();
        } catch (JSONException e) {
            LogUtils.e("event to json fail:" + e);
            return;
        }
        if (TextUtils.isEmpty(trackUrl)) {
            LogUtils.d("tracker not init,event:" + event);
            return;
        }
        OkHttpUtil.postJsonAsyncAes(trackUrl, event, new OkHttpUtil.HttpListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.d("event sent:" + event);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                LogUtils.e("event fail:" + errorCode + "," + errorMsg + "," + event);
            }
        });
    }
}
