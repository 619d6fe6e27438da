package com.lanratra.android.common.ui.listener;

import android.os.Message;

/**
 * Receives the messages of a screen's handler.
 */
public interface ViewRenderHandlerListener {

    void handleMessage(Message msg);
}
