/*
 * Base reply shape; errcode and message have no setters and are filled only from JSON.
 */
package com.lanratra.android.common.response;

/**
 * 接口返回结果 {"errcode":0,"message":"操作成功"}
 */
public class Result {

    private int errcode;
    private String message;

    public int getErrcode() {
        return errcode;
    }

    public String getMessage() {
        return message;
    }
}
