/*
 * Static helpers for click debouncing and minute-and-second time labels.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

public class PlayerTimeUtils {

    private static final long FAST_CLICK_INTERVAL = 500;
    /**
     * Shared by every view in the process. A click on a different view resets the pair, so clicks
     * alternating between two views never count as fast.
     */
    private static int lastClickId = View.NO_ID;
    private static long lastClickTime;

    /**
     * 同一个控件在 500 毫秒内的第二次点击视为连击，返回 true。
     */
    public static boolean isFastDoubleClick(View v) {
        long now = SystemClock.uptimeMillis();
        boolean fast = v.getId() == lastClickId && now - lastClickTime < FAST_CLICK_INTERVAL;
        lastClickId = v.getId();
        lastClickTime = now;
        return fast;
    }

    /**
     * 毫秒转 "分:秒"，例如 65000 为 "01:05"。
     */
    public static String convertMilliSecondToMinute2(int millis) {
        // Negative input counts as zero, and minutes are not wrapped into hours, e.g. 3725000 ms
        // gives 62:05.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
