/*
 * A dialog built with a caller-chosen theme; its content is set by the caller afterwards.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.app.Dialog;
import android.content.Context;

/**
 * 使用自定义主题的对话框，内容由调用者 setContentView 设置。
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }
}
