/*
 * Adds nothing to FileProvider; the framework creates it through the no-argument constructor.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel;

import android.support.v4.content.FileProvider;

public class ZenvovelDownloadFileProvider extends FileProvider {


    public ZenvovelDownloadFileProvider() {

    }
}
