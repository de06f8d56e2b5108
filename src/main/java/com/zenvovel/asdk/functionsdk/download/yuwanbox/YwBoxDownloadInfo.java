/*
 * Parses the game box page's download JSON and maps it onto the builder used by the download flow.
 */
package com.zenvovel.asdk.functionsdk.download.yuwanbox;

import com.zenvovel.asdk.functionsdk.download.zenvovel.entity.ADownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class YwBoxDownloadInfo {
    public String String;
    public String downloadUrl;
    public String appName;
    public String packageName;

    /**
     * Missing keys become empty strings through optString; text that is not JSON leaves every
     * field null once the exception is caught.
     */
    public YwBoxDownloadInfo(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String = jsonObject.optString("String");
            downloadUrl = jsonObject.optString("downloadUrl");
            appName = jsonObject.optString("appName");
            packageName = jsonObject.optString("packageName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * appName fills both game_name and game_summary, md5 is a fixed string, and the MIME type
     * marks the file as an Android package.
     */
    public ADownloadInfo toADownloadInfo(){
        return new ADownloadInfo.Builder()
                .game_name(appName)
                .game_summary(appName)
                .package_name(packageName)
                .md5("yu_wan_box_md5")
                .download_url(downloadUrl)
                .mime("application/vnd.android.package-archive")
                .build();
    }
}
