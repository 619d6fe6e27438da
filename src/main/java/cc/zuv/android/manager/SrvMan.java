/*
 * Checks through ActivityManager whether a service with the given class name appears among the
 * running services the system reports. The object keeps only the Context it was built with.
 */
package cc.zuv.android.manager;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SrvMan {

    private final Context m_context;

    public SrvMan(Context context) {
        m_context = context;
    }

    /**
     * Whether a service of this class name runs in this app.
     */
    public boolean isServiceRunning(String classname) {
        ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE asks for as many entries as the system gives. A null manager or a null list
        // gives false.
        List<ActivityManager.RunningServiceInfo> infos = am == null ? null : am.getRunningServices(Integer.MAX_VALUE);
        if (infos != null) {
            for (ActivityManager.RunningServiceInfo info : infos) {
                if (classname.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
