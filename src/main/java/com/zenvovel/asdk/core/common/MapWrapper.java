/*
 * Formats a map on one line via String.valueOf, so a null map gives "null".
 */
package com.zenvovel.asdk.core.common;

import java.util.Map;

public class MapWrapper {

    /**
     * 一行打印Map的全部键值
     */
    public static String printMap(Map<String, Object> map) {
        return String.valueOf(map);
    }
}
