package cc.zuv.android.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities in the order they were created; the base activity adds itself on create and removes
 * itself on destroy.
 */
public class ViewStack {

    private static final ViewStack s_instance = new ViewStack();

    private final List<Activity> m_activities = new ArrayList<Activity>();

    public static ViewStack instance() {
        return s_instance;
    }

    public synchronized void addActivity(Activity activity) {
        m_activities.remove(activity);
        m_activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        m_activities.remove(activity);
    }

    /**
     * The newest tracked activity, null when none is tracked.
     */
    public synchronized Activity currentActivity() {
        return m_activities.isEmpty() ? null : m_activities.get(m_activities.size() - 1);
    }

    /**
     * Finishes every tracked activity, newest first.
     */
    public static void closeApplication() {
        List<Activity> list;
        synchronized (s_instance) {
            list = new ArrayList<Activity>(s_instance.m_activities);
            s_instance.m_activities.clear();
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).isFinishing()) {
                list.get(i).finish();
            }
        }
    }
}
