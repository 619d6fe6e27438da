/*
 * Immutable request event that starts the nonce step of login. It carries the credentials, the
 * background and simulate flags and the user type, all fixed at construction.
 * EventUserAuthorizeRes holds the same account, encpass and flags.
 */
package com.lanratra.android.common.event;

/**
 * 登录授权（获取 nonce）
 */
public class EventUserAuthorizeReq {

    private final String account;
    private final String encpass;
    private final boolean background;
    private final boolean simulate;
    private final int userType;

    public EventUserAuthorizeReq(String account, String encpass, boolean background, boolean simulate, int userType) {
        this.account = account;
        this.encpass = encpass;
        this.background = background;
        this.simulate = simulate;
        this.userType = userType;
    }

    public String getAccount() {
        return account;
    }

    public String getEncpass() {
        return encpass;
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isSimulate() {
        return simulate;
    }

    public int getUserType() {
        return userType;
    }
}
