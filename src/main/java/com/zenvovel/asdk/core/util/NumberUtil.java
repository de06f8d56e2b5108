/*
 * Parses trimmed integers leniently: " 42 " gives 42, while null, blank, "4.2" or overflowing text
 * gives 0.
 */
package com.zenvovel.asdk.core.util;

public class NumberUtil {

    /**
     * 解析整数,不是数字时返回0
     */
    public static int parseInteger(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
