/*
 * Immutable request event for a server address assignment. It carries an account, its encpass and
 * a user type, all fixed at construction and returned unchanged.
 */
package com.lanratra.android.common.event;

/**
 * 获取服务器分配地址
 */
public class EventUpdateDispatchReq {

    private final String account;
    private final String encpass;
    private final int userType;

    public EventUpdateDispatchReq(String account, String encpass, int userType) {
        this.account = account;
        this.encpass = encpass;
        this.userType = userType;
    }

    public String getAccount() {
        return account;
    }

    public String getEncpass() {
        return encpass;
    }

    public int getUserType() {
        return userType;
    }
}
