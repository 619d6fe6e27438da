/*
 * Immutable logout request with one flag that also asks to cancel automatic login.
 */
package com.lanratra.android.common.event;

/**
 * 注销请求，clear 为 true 时同时取消自动登录
 */
public class EventUserLogoutReq {

    private final boolean clear;

    public EventUserLogoutReq(boolean clear) {
        this.clear = clear;
    }

    public boolean isClear() {
        return clear;
    }
}
