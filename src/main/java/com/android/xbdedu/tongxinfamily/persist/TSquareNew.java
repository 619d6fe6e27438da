/*
 * Read-only square message holding one text field, with no setter.
 */
package com.android.xbdedu.tongxinfamily.persist;

/**
 * 广场消息
 */
public class TSquareNew {

    private String message;

    public String getMessage() {
        return message;
    }
}
