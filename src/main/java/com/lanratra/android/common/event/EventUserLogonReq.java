/*
 * Immutable logon request that joins the nonce from the authorization step with the account,
 * encpass, both flags, the push client id and the user type. All seven values are fixed at
 * construction.
 */
package com.lanratra.android.common.event;

/**
 * 用户登录
 */
public class EventUserLogonReq {

    private final String nonce;
    private final String account;
    private final String encpass;
    private final boolean background;
    private final boolean simulate;
    private final String clientId;
    private final int userType;

    /**
     * Several String parameters and the two adjacent booleans share types, so swapped arguments
     * still compile and must be checked against this order.
     */
    public EventUserLogonReq(String nonce, String account, String encpass, boolean background, boolean simulate,
                             String clientId, int userType) {
        this.nonce = nonce;
        this.account = account;
        this.encpass = encpass;
        this.background = background;
        this.simulate = simulate;
        this.clientId = clientId;
        this.userType = userType;
    }

    public String getNonce() {
        return nonce;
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

    public String getClientId() {
        return clientId;
    }

    public int getUserType() {
        return userType;
    }
}
