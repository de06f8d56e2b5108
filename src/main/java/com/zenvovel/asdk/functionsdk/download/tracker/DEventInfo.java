/*
 * Immutable snapshot of one download item's details, created through Builder and turned into the
 * parameter map sent with download events. The builder supplies the package name, md5, size and
 * index. The box channel cannot be set and is read from FunctionCacheHelper when build() runs.
 */
package com.zenvovel.asdk.functionsdk.download.tracker;

import com.zenvovel.asdk.core.common.MapWrapper;
import com.zenvovel.asdk.functionsdk.framework.common.FunctionCacheHelper;

import java.util.HashMap;
import java.util.Map;

public class DEventInfo {
    /**
     * 包名
     */
    private String package_name;
    /**
     * md5
     */
    private String md5;
    /**
     * 大小
     */
    private long size;
    /**
     * 位置
     */
    private int index;
    /**
     * 构建时的 box 渠道
     */
    private int boxChannel;


    /**
     * Captures the box channel at build time, so a later channel change does not alter an info
     * that is already built; builder fields left unset stay null or 0.
     */
    private DEventInfo(Builder builder) {
        package_name = builder.package_name;
        md5 = builder.md5;
        size = builder.size;
        index = builder.index;
        boxChannel = FunctionCacheHelper.getInstance().getBoxChannel();
    }

    /**
     * Returns a new HashMap on each call, keyed by DEvent.Param; size and index are boxed as Long
     * and Integer, and null strings are kept as null values.
     */
    public Map<String,Object> getEventParams(){
        Map<String,Object> eventParams = new HashMap<>();
        eventParams.put(DEvent.Param.PACKAGE_NAME,package_name);
        eventParams.put(DEvent.Param.MD5,md5);
        eventParams.put(DEvent.Param.SIZE,size);
        eventParams.put(DEvent.Param.INDEX,index);
        eventParams.put(DEvent.Param.BOX_CHANNEL,boxChannel);
        return eventParams;
    }

    /**
     * Builds the map again through getEventParams, so the printed text matches what is sent.
     */
    public String printEventParams(){
        return MapWrapper.printMap(getEventParams());
    }



    public static final class Builder {
        private String package_name;
        private String md5;
        private long size;
        private int index;

        public Builder package_name(String val) {
            package_name = val;
            return this;
        }

        public Builder md5(String val) {
            md5 = val;
            return this;
        }

        public Builder size(long val) {
            size = val;
            return this;
        }

        public Builder index(int val) {
            index = val;
            return this;
        }

        public DEventInfo build() {
            return new DEventInfo(this);
        }
    }
}
