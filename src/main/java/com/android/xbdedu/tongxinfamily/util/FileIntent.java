/*
 * Builds an intent that asks the system to install an APK from its plain file URI.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 打开文件的 Intent
 */
public class FileIntent {

    /**
     * 安装 APK 的 Intent；file:// 地址可用，因为 MyKidApplication 关闭了文件 URI 检查。
     */
    public static Intent getInstallIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a context that is not an activity needs the new-task flag; an
        // activity context needs no extra flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
