/*
 * Shows one blocking progress dialog at a time, held in a static field shared by all callers.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的进度对话框：再次 show 时先关闭上一个。
 */
public class UIProgressUtil {

    private static ProgressDialog progressDialog;

    public static void showProgress(Context context) {
        showProgress(context, "请稍候...");
    }

    public static void showProgress(Context context, String message) {
        // The earlier dialog is closed so only one stays on screen.
        cancelProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // Not cancelable by the user, so it stays until cancelProgress is called.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void cancelProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The field is cleared even when the dialog was no longer showing, so a second call
            // does nothing.
            progressDialog = null;
        }
    }
}
