/*
 * Holds one downloadable app entry, filled either from a JSON string or through the Builder, and
 * derives from it where its APK lives on disk. getFileChildPath builds a relative path from the
 * md5, package name, index and a guessed file name; getDownloadFile places it under the app's
 * external Downloads dir and refuses paths that resolve outside it. InstallUtil uses the same
 * child path as the DownloadManager destination, so the file found later is the one that was
 * downloaded. getDEventInfo packs the identifying fields into a tracker event.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel.entity;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.zenvovel.asdk.functionsdk.download.tracker.DEventInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ADownloadInfo {
    private int id;
    private int index;
    private String game_name;   //游戏名
    private String game_summary;//简介
    private String package_name;//包名
    private String md5;         //apk的md5
    private String icon_path;   //游戏icon存储的链接
    private String download_url;//apk下载的地址
    private long size;          //apk的大小
    private int enabled;        //是否启用
    private int sort_weight;    //排序的权重
    private String remark;      //备注
    private String mime;        //apk的文件格式
    private String created_at;  //创建时间
    private String updated_at;  //更新时间

    /**
     * Missing keys fall back to the opt* defaults, 0 for numbers and an empty string for text; if
     * the string is not valid JSON the exception is only printed and every field keeps its Java
     * default, 0 or null.
     */
    public ADownloadInfo(String jsonStr) {
        JSONObject data;
        try {
            data = new JSONObject(jsonStr);
            id = data.optInt("id");
            index = data.optInt("index");
            game_name = data.optString("game_name");
            game_summary = data.optString("game_summary");
            package_name = data.optString("package_name");
            md5 = data.optString("md5");
            icon_path = data.optString("icon_path");
            download_url = data.optString("download_url");
            size = data.optLong("size");
            enabled = data.optInt("enabled");
            sort_weight = data.optInt("sort_weight");
            remark = data.optString("remark");
            mime = data.optString("mime");
            created_at = data.optString("created_at");
            updated_at = data.optString("updated_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only from Builder.build; unset builder fields carry over as 0 or null.
     */
    private ADownloadInfo(Builder builder) {
        id = builder.id;
        index = builder.index;
        game_name = builder.game_name;
        game_summary = builder.game_summary;
        package_name = builder.package_name;
        md5 = builder.md5;
        icon_path = builder.icon_path;
        download_url = builder.download_url;
        size = builder.size;
        enabled = builder.enabled;
        sort_weight = builder.sort_weight;
        remark = builder.remark;
        mime = builder.mime;
        created_at = builder.created_at;
        updated_at = builder.updated_at;
    }

    /**
     * A new event is built on every call from package name, md5, size and index; the other fields
     * are not carried.
     */
    public DEventInfo getDEventInfo(){
        return new DEventInfo.Builder()
                .package_name(package_name)
                .md5(md5)
                .size(size)
                .index(index)
                .build();
    }

    public String getFileName(){
        // URLUtil.guessFileName takes the URL, a content-disposition value (here the package name)
        // and the MIME type; e.g. a URL ending in /game.apk with mime
        // application/vnd.android.package-archive gives game.apk.
        return URLUtil.guessFileName(download_url,package_name,mime);
    }

    public String getFileChildPath(){
        // For md5 abc, package com.a.b, index 2 and file name game.apk this yields
        // abc/com.a.b/2/game.apk, so entries that differ in any of these fields get separate
        // files.
        return md5 + File.separator + package_name + File.separator + index + File.separator + getFileName();
    }

    public File getDownloadFile(Context context){
        if(context == null){
            return null;
        }
        // getExternalFilesDir returns null when external storage is unavailable; the containment
        // check is then skipped and a File with the bare relative child path is returned.
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File downloadFile = new File(baseDir, getFileChildPath());
        // Returning null makes both the download and the install callers stop.
        if (baseDir != null && !isInsideDir(baseDir, downloadFile)) {
            return null;
        }
        return downloadFile;
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve .. and symlinks, and the trailing separator stops a sibling
            // such as /x/DownloadsEvil from matching /x/Downloads; e.g. a child path
            // a/../../evil.apk under /x/Downloads canonicalizes to /x/evil.apk and is rejected.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            // If either path cannot be canonicalized, the file counts as outside.
            return false;
        }
    }
    public Uri getDownloadUri(){
        // DownloadManager.Request accepts only http and https URIs and throws
        // IllegalArgumentException for any other scheme.
        return Uri.parse(download_url);
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getGame_name() {
        return game_name;
    }

    public String getGame_summary() {
        return game_summary;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getMd5() {
        return md5;
    }

    public String getIcon_path() {
        return icon_path;
    }

    public String getDownload_url() {
        return download_url;
    }

    public long getSize() {
        return size;
    }

    public int getEnabled() {
        return enabled;
    }

    public int getSort_weight() {
        return sort_weight;
    }

    public String getRemark() {
        return remark;
    }

    public String getMime() {
        return mime;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "id=" + id +
                ", index=" + index +
                ", game_name='" + game_name + '\'' +
                ", game_summary='" + game_summary + '\'' +
                ", package_name='" + package_name + '\'' +
                ", md5='" + md5 + '\'' +
                ", icon_path='" + icon_path + '\'' +
                ", download_url='" + download_url + '\'' +
                ", size=" + size +
                ", enabled=" + enabled +
                ", sort_weight=" + sort_weight +
                ", remark='" + remark + '\'' +
                ", mime='" + mime + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                '}';
    }

    /**
     * Mutable builder mirroring every field; setters return this for chaining, and build copies
     * the current values into a new ADownloadInfo, so one builder can produce several instances.
     */
    public static final class Builder {
        private int id;
        private int index;
        private String game_name;   //游戏名
        private String game_summary;//简介
        private String package_name;//包名
        private String md5;         //apk的md5
        private String icon_path;   //游戏icon存储的链接
        private String download_url;//apk下载的地址
        private long size;          //apk的大小
        private int enabled;        //是否启用
        private int sort_weight;    //排序的权重
        private String remark;      //备注
        private String mime;        //apk的文件格式
        private String created_at;  //创建时间
        private String updated_at;  //更新时间

        public Builder() {
        }

        public Builder id(int val) {
            id = val;
            return this;
        }

        public Builder index(int val) {
            index = val;
            return this;
        }

        public Builder game_name(String val) {
            game_name = val;
            return this;
        }

        public Builder game_summary(String val) {
            game_summary = val;
            return this;
        }

        public Builder package_name(String val) {
            package_name = val;
            return this;
        }

        public Builder md5(String val) {
            md5 = val;
            return this;
        }

        public Builder icon_path(String val) {
            icon_path = val;
            return this;
        }

        public Builder download_url(String val) {
            download_url = val;
            return this;
        }

        public Builder size(long val) {
            size = val;
            return this;
        }

        public Builder enabled(int val) {
            enabled = val;
            return this;
        }

        public Builder sort_weight(int val) {
            sort_weight = val;
            return this;
        }

        public Builder remark(String val) {
            remark = val;
            return this;
        }

        public Builder mime(String val) {
            mime = val;
            return this;
        }

        public Builder created_at(String val) {
            created_at = val;
            return this;
        }

        public Builder updated_at(String val) {
            updated_at = val;
            return this;
        }

        public ADownloadInfo build() {
            return new ADownloadInfo(this);
        }
    }
}
