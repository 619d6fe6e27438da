/*
 * Reply whose data field, next to the inherited errcode and message, holds a Version parsed by
 * Gson.
 */
package com.lanratra.android.common.response.impl;

import com.lanratra.android.common.persist.Version;
import com.lanratra.android.common.response.Result;

/**
 * 最新版本信息
 */
public class AppUpdateLatest extends Result {

    private Version data;

    public Version getData() {
        return data;
    }
}
