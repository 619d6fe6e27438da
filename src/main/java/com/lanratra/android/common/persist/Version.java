/*
 * Read-only version data with no setters, so its values come only from Gson deserialization, as
 * with AppUpdateLatest.data.
 */
package com.lanratra.android.common.persist;

/**
 * 应用版本
 */
public class Version {

    private int appvercode;
    private String appvername;
    private String description;
    private String appurl;
    private String filemd5;

    public int getAppvercode() {
        return appvercode;
    }

    public String getAppvername() {
        return appvername;
    }

    public String getDescription() {
        return description;
    }

    public String getAppurl() {
        return appurl;
    }

    public String getFilemd5() {
        return filemd5;
    }
}
