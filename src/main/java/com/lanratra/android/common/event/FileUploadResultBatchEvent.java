/*
 * Immutable batch upload result. It keeps the array as given, without copying, so listeners read
 * the outcome from the same SmartFile objects.
 */
package com.lanratra.android.common.event;

import com.lanratra.android.common.persist.SmartFile;

/**
 * 批量上传结果（文件顺序同请求，isDone/getServerFileId 表示各自结果）
 */
public class FileUploadResultBatchEvent {

    private final String batchId;
    private final SmartFile[] files;

    public FileUploadResultBatchEvent(String batchId, SmartFile[] files) {
        this.batchId = batchId;
        this.files = files;
    }

    public String getBatchId() {
        return batchId;
    }

    public SmartFile[] getFiles() {
        return files;
    }
}
