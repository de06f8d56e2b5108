/*
 * Lists the methods the withdrawal page can call on WithdrawalActivity, each marked
 * @JavascriptInterface so the WebView exposes it.
 */
package com.zenvovel.asdk.functionsdk.download.withdrawal;

import android.webkit.JavascriptInterface;

public interface WithdrawalJsInterface {


    @JavascriptInterface
    void bindAccount(final int scene);

    @JavascriptInterface
    String getToken();

    @JavascriptInterface
    void onBack();

    @JavascriptInterface
    void showBox(final int boxChannel);
}
