/*
 * Adds no members; it exposes cc.zuv.lang.StringUtils under this package.
 */
package com.lanratra.android.common.ui.utility;

public class StringUtils extends cc.zuv.lang.StringUtils {
}
