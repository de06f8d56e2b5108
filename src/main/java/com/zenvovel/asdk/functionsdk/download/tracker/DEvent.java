/*
 * Holds the string constants shared by the download tracker: Type values name each tracked event,
 * and Param values are the keys of the parameter map attached to an event. DEventInfo fills a map
 * with the Param keys, and DownloadTracker sends each event under a Type value.
 */
package com.zenvovel.asdk.functionsdk.download.tracker;

public class DEvent {

    /**
     * DownloadTracker passes each value as both arguments of EventData, so changing a value
     * changes the event that is reported.
     */
    public static final class Type {
        /**
         * 首次打开下载box页
         */
        public static final String SHOW_RECOMMENDATION_LIST = "a_show_r_l";
        /**
         * 点击下载任务
         */
        public static final String CLICK_DOWNLOAD = "a_click_dl";
        /**
         * 开始下载任务
         */
        public static final String START_DOWNLOAD = "a_start_dl";
        /**
         * 下载任务完成
         */
        public static final String FINISH_DOWNLOAD = "a_finish_dl";
        /**
         * 下载完成后安装
         */
        public static final String DOWNLOAD_INSTALL = "a_dl_inst";
        /**
         * 开始安装应用
         */
        public static final String START_INSTALL = "a_start_inst";
        /**
         * box打开游戏
         */
        public static final String OPEN_APP = "a_open_app";
    }


    /**
     * These are the keys used by DEventInfo.getEventParams, so renaming a value changes the key
     * the tracker receives.
     */
    public static final class Param{
        /**
         * 包名
         */
        public static final String PACKAGE_NAME  = "a_package_name";
        /**
         * md5
         */
        public static final String MD5 = "a_md5";
        /**
         * 安装包大小
         */
        public static final String SIZE = "a_size";
        /**
         * 索引
         */
        public static final String INDEX = "a_index";
        /**
         * box渠道
         */
        public static final String BOX_CHANNEL = "a_box_channel";

    }
}
