/*
 * Reads screen values from the Context's resources: the status bar height from the platform
 * dimension "status_bar_height", and the width and height from the current display metrics.
 */
package cc.zuv.android.manager;

import android.content.Context;
import android.util.DisplayMetrics;

public class WinMan {

    private final Context m_context;

    public WinMan(Context context) {
        m_context = context;
    }

    /**
     * Status bar height in px, 0 when the system does not name one.
     */
    public int getStatusHeight() {
        int id = m_context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, so 0 is returned instead of
        // throwing.
        return id > 0 ? m_context.getResources().getDimensionPixelSize(id) : 0;
    }

    public int getDefaultWidth() {
        return metrics().widthPixels;
    }

    public int getDefaultHeight() {
        return metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return m_context.getResources().getDisplayMetrics();
    }
}
