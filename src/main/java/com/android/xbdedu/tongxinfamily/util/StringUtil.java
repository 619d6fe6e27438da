/*
 * Tells whether a string is null or has no characters.
 */
package com.android.xbdedu.tongxinfamily.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
