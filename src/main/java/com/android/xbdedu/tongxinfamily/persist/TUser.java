/*
 * Read-only user details (a real name and a head file reference), with getters only.
 */
package com.android.xbdedu.tongxinfamily.persist;

/**
 * 礼物汇总里的用户信息
 */
public class TUser {

    private String realname;
    private String headfile;

    public String getRealname() {
        return realname;
    }

    public String getHeadfile() {
        return headfile;
    }
}
