/*
 * Reports whether the device has a connected active network, asking ConnectivityManager through
 * the stored Context.
 */
package com.lanratra.android.common.ui.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionMan {

    private final Context m_context;

    public ConnectionMan(Context context) {
        m_context = context;
    }

    /**
     * Whether there is an active network that is connected.
     */
    @SuppressWarnings("deprecation")
    public boolean isActiveAvailable() {
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no ConnectivityManager and having no active network both count as not available.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
