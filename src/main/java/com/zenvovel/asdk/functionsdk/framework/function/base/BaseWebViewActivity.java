/*
 * Base activity for web pages. onCreate creates a WebView with JavaScript on, lets the subclass
 * register its bridge through setJsInterface, and then loads url(). The order matters because
 * JavaScript interfaces added after a page starts loading only appear on the next load.
 */
package com.zenvovel.asdk.functionsdk.framework.function.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页功能页基类: 创建WebView,注册JS接口后加载url()
 */
public abstract class BaseWebViewActivity extends Activity {
    protected WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        setJsInterface();
        mWebView.loadUrl(url());
    }

    protected abstract void setJsInterface();

    public abstract String url();

    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
