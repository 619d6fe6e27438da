/*
 * Immutable logon result: an outcome code and message, plus flags for a required password change
 * and for a logon run in the background.
 */
package com.lanratra.android.common.event;

/**
 * 登录结果，resultCode 1 为成功
 */
public class EventUserLogonRes {

    private final int resultCode;
    private final String resultMsg;
    /**
     * Set by whoever builds the event; this class does not tie it to resultCode.
     */
    private final boolean needChgPass;
    private final boolean background;

    public EventUserLogonRes(int resultCode, String resultMsg, boolean needChgPass, boolean background) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.needChgPass = needChgPass;
        this.background = background;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public boolean isNeedChgPass() {
        return needChgPass;
    }

    public boolean isBackground() {
        return background;
    }
}
