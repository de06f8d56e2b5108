/*
 * Opens the game-box or withdrawal screen on top of the host activity. setParam first registers
 * this instance with FunctionPluginManager as the current download function and then lets the base
 * class take the parameters. Each show method starts its activity before calling the base
 * implementation.
 */
package com.zenvovel.asdk.functionsdk.download;

import android.app.Activity;
import android.content.Intent;

import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.functionsdk.download.zenvovel.DownloadActivity;
import com.zenvovel.asdk.functionsdk.download.withdrawal.WithdrawalActivity;
import com.zenvovel.asdk.functionsdk.download.yuwanbox.YuWanBoxActivity;
import com.zenvovel.asdk.functionsdk.framework.FunctionPluginManager;
import com.zenvovel.asdk.functionsdk.framework.api.DefaultFunction;
import com.zenvovel.asdk.functionsdk.framework.common.FunctionCacheHelper;

import org.json.JSONObject;

public class DownloadFunction extends DefaultFunction{

    @Override
    public void setParam(JSONObject jsonParam) {
        LogUtils.d("setParam");
        FunctionPluginManager.getInstance().setCurDownloadFunction(this);
        super.setParam(jsonParam);
    }

    @Override
    public void showGameBox(Activity activity) {
        Intent intent = null;
        int boxChannel = FunctionCacheHelper.getInstance().getBoxChannel();
        // Box channel 2 opens YuWanBoxActivity and 1 opens DownloadActivity; any other value logs
        // an error and returns without starting anything or calling super.
        switch (boxChannel){
            case 2://鱼玩游戏盒子
                intent = new Intent(activity, YuWanBoxActivity.class);
                break;
            case 1://自有游戏
                intent = new Intent(activity, DownloadActivity.class);
                break;
        }
        if (intent == null){
            LogUtils.e("intent is null,return");
            return;
        }
        activity.startActivity(intent);
        super.showGameBox(activity);
    }

    @Override
    public void showWithdrawal(Activity activity) {
        Intent intent = new Intent(activity, WithdrawalActivity.class);
        activity.startActivity(intent);
        super.showWithdrawal(activity);
    }
}
