// Stand-in for the Getui push SDK (com.igexin, not served by a registry): own small implementation.
package com.igexin.push.util;

import android.util.Log;

/**
 * Called when a report task has saved its values.
 */
public class e {

    public static void a() {
        Log.i("PushStore", "report values saved " + com.igexin.push.core.b.g.a().table().keySet());
    }
}
