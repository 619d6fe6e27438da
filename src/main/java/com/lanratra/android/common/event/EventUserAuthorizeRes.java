/*
 * Immutable authorization result. Alongside the outcome, it holds the nonce that EventUserLogonReq
 * takes and the account, encpass, background and simulate values, so a logon request can be built
 * from this event alone.
 */
package com.lanratra.android.common.event;

/**
 * 登录授权结果，resultCode 1 为成功
 */
public class EventUserAuthorizeRes {

    private final int resultCode;
    private final String resultMsg;
    private final String account;
    private final String encpass;
    /**
     * Holds whatever the constructor was given; nothing here ties it to resultCode, so read it
     * only after checking for success.
     */
    private final String nonce;
    private final boolean background;
    private final boolean simulate;

    public EventUserAuthorizeRes(int resultCode, String resultMsg, String account, String encpass, String nonce,
                                 boolean background, boolean simulate) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.account = account;
        this.encpass = encpass;
        this.nonce = nonce;
        this.background = background;
        this.simulate = simulate;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public String getAccount() {
        return account;
    }

    public String getEncpass() {
        return encpass;
    }

    public String getNonce() {
        return nonce;
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isSimulate() {
        return simulate;
    }
}
