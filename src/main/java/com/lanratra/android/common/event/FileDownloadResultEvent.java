/*
 * Immutable download outcome. taskId lets each listener keep only its own results, and result is 1
 * for success or 0 for failure. file is the SmartFile that carries the url and path.
 */
package com.lanratra.android.common.event;

import com.lanratra.android.common.persist.SmartFile;

/**
 * 文件下载结果，result 1 成功 / 0 失败
 */
public class FileDownloadResultEvent {

    private final String taskId;
    private final int result;
    private final SmartFile file;

    public FileDownloadResultEvent(String taskId, int result, SmartFile file) {
        this.taskId = taskId;
        this.result = result;
        this.file = file;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getResult() {
        return result;
    }

    public SmartFile getFile() {
        return file;
    }
}
