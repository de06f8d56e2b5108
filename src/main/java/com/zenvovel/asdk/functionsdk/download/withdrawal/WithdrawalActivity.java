/*
 * Hosts the withdrawal web page and connects it to account binding. The page calls bindAccount
 * through withdrawalJsInterface. The result comes back through the listener registered in onCreate
 * under the key sdk_bind_account, is packed into JSON and pushed to the page's
 * WithdrawDeposit.onBindFinished. The same key is used to request binding and to remove the
 * listener in onDestroy, so all three uses must stay equal. Each resume also asks the page to
 * refresh.
 */
package com.zenvovel.asdk.functionsdk.download.withdrawal;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.zenvovel.asdk.core.log.LogUtils;
import com.zenvovel.asdk.functionsdk.framework.FunctionPluginManager;
import com.zenvovel.asdk.functionsdk.framework.common.FunctionCacheHelper;
import com.zenvovel.asdk.functionsdk.framework.function.base.BaseWebViewActivity;
import com.zenvovel.asdk.functionsdk.framework.function.bindaccount.entity.AccountInfo;
import com.zenvovel.asdk.functionsdk.framework.function.bindaccount.listener.BindAccountListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalActivity extends BaseWebViewActivity {

    private BindAccountListener bindAccountListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册绑定回调
        bindAccountListener = new BindAccountListener() {
            @Override
            public void onSuccess(AccountInfo accountInfo) {
                onBindAccountSuc(accountInfo);
            }

            @Override
            public void onFail(int scene, int errorCode, String msg) {
                onBindAccountFail(scene,errorCode,msg);
            }
        };
        // Registered after super.onCreate under the key that the bindAccount call passes, so
        // results reach this activity until onDestroy removes the listener.
        FunctionPluginManager.getInstance().setBindAccountListener("sdk_bind_account",bindAccountListener);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void setJsInterface() {
        mWebView.addJavascriptInterface(new WithdrawalJsInterface() {
            @JavascriptInterface
            @Override
            public void bindAccount(final int scene) {
                LogUtils.d("scene:" + scene);
                // Passes the fixed key sdk_bind_account so the outcome is delivered to the
                // listener registered in onCreate.
                FunctionPluginManager.getInstance().bindAccount(WithdrawalActivity.this,
                        scene,
                        "sdk_bind_account");
            }

            @JavascriptInterface
            @Override
            public String getToken() {
                LogUtils.d("Token:" + FunctionCacheHelper.getInstance().getToken());
                return FunctionCacheHelper.getInstance().getToken();
            }

            @JavascriptInterface
            @Override
            public void onBack() {
                WithdrawalActivity.this.finish();
            }

            @JavascriptInterface
            @Override
            public void showBox(int boxChannel) {
                // Opens the game box with this activity as the context.
                FunctionPluginManager.getInstance().showGameBox(WithdrawalActivity.this);
            }

        },"withdrawalJsInterface");

    }

    @Override
    public String url() {
        return FunctionCacheHelper.getInstance().getWithdrawUrl();
    }

    /**
     * A success reply always uses code 200, for example {"code":200,"msg":"Bind Account
     * Success","data":{"bind_result":true,"user_id":...,"first_bind":...,"scene":...}}; if a put
     * throws, the partly filled object is still sent.
     */
    private void onBindAccountSuc(AccountInfo accountInfo){
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            result.put("code",200);
            result.put("msg","Bind Account Success");
            data.put("bind_result",true);
            data.put("user_id",accountInfo.getUserId());
            data.put("first_bind",accountInfo.isFirstBind());
            data.put("scene",accountInfo.getScene());
            result.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onBindFinished(result);

    }

    /**
     * Forwards the listener's error code and message unchanged, with bind_result set to false plus
     * the scene, so the page tells the two outcomes apart by bind_result.
     */
    private  void onBindAccountFail(int scene, int code, String msg){
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            result.put("code",code);
            result.put("msg",msg);
            data.put("bind_result",false);
            data.put("scene",scene);
            result.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onBindFinished(result);
    }

    /**
     * The JSON is inserted as an object literal in a javascript: URL, and the call is posted to
     * the WebView so loadUrl runs on its queue whichever thread the listener used.
     */
    private void onBindFinished(final JSONObject result){
        LogUtils.d(result.toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:WithdrawDeposit.onBindFinished(" + result + ")");
                    }
                });
            }
        });
    }

    private void onRefreshPage(){
        LogUtils.d("");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:WithdrawDeposit.onRefreshPage()");
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first, and before super.onResume, so coming back to
        // this screen refreshes the page.
        onRefreshPage();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Removes the listener under the same key so it no longer calls into a finished activity.
        FunctionPluginManager.getInstance().removeBindAccountListener("sdk_bind_account");
        super.onDestroy();
    }
}
