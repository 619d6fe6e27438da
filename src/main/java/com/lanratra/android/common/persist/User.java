/*
 * Mutable profile bean where each field has a plain getter and setter with no logic in between.
 * Gson maps JSON keys to field names, so renaming a field here stops data saved earlier from
 * filling it.
 */
package com.lanratra.android.common.persist;

/**
 * 登录用户（Gson 保存于 SharedPreferences）
 */
public class User {

    /**
     * When saved JSON lacks a key, primitive fields keep their Java defaults: 0 for the ids and
     * false for every flag.
     */
    private long userId;
    private String userAccount;
    /**
     * Kept exactly as set; this class neither encodes nor hides it, and it is saved in the JSON
     * along with the other fields.
     */
    private String userEncpass;
    private String userRealName;
    private String userLogoURL;
    private long lastSchoolId;
    private boolean schAdmin;
    private String announceurl;
    private boolean agreeConvention;
    private boolean autoLogin;
    private boolean simulate;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserEncpass() {
        return userEncpass;
    }

    public void setUserEncpass(String userEncpass) {
        this.userEncpass = userEncpass;
    }

    public String getUserRealName() {
        return userRealName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
    }

    public String getUserLogoURL() {
        return userLogoURL;
    }

    public void setUserLogoURL(String userLogoURL) {
        this.userLogoURL = userLogoURL;
    }

    public long getLastSchoolId() {
        return lastSchoolId;
    }

    public void setLastSchoolId(long lastSchoolId) {
        this.lastSchoolId = lastSchoolId;
    }

    public boolean isSchAdmin() {
        return schAdmin;
    }

    public void setSchAdmin(boolean schAdmin) {
        this.schAdmin = schAdmin;
    }

    public String getAnnounceurl() {
        return announceurl;
    }

    public void setAnnounceurl(String announceurl) {
        this.announceurl = announceurl;
    }

    public boolean isAgreeConvention() {
        return agreeConvention;
    }

    public void setAgreeConvention(boolean agreeConvention) {
        this.agreeConvention = agreeConvention;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean isSimulate() {
        return simulate;
    }

    public void setSimulate(boolean simulate) {
        this.simulate = simulate;
    }
}
