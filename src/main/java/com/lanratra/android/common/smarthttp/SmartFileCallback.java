/*
 * Download listener; SmartClient.file posts these calls to the main thread, with onLength before
 * any onProgress.
 */
package com.lanratra.android.common.smarthttp;

import java.io.File;

/**
 * 文件下载回调（主线程）
 */
public interface SmartFileCallback {

    void onLength(long length);

    void onProgress(long size);

    void onSuccess(File result);

    void onFailure(String message);
}
