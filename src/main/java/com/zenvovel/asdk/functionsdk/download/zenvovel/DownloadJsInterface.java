/*
 * Calls the download page's JavaScript can make: close the screen, or start a download.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel;

import android.webkit.JavascriptInterface;

public interface DownloadJsInterface {

    @JavascriptInterface
    void onBack();

    @JavascriptInterface
    void startDownload(String fileInfoJson);
}
