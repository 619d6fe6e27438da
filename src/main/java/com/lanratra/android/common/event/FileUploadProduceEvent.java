/*
 * Mutable upload request, unlike the other events, and built through setters. All three fields
 * should be set before it is sent, because needBatch and batchId decide which result event answers
 * and under which id.
 */
package com.lanratra.android.common.event;

import com.lanratra.android.common.persist.SmartFile;

/**
 * 上传请求：needBatch 时全部完成后以 FileUploadResultBatchEvent(batchId) 返回，
 * 否则以 EventUploadFileRes(eventId = batchId) 返回
 */
public class FileUploadProduceEvent {

    /**
     * The array is kept by reference; its SmartFile objects have done and serverFileId fields
     * where upload outcomes can be recorded.
     */
    private SmartFile[] files;
    private String batchId;
    private boolean needBatch;

    public SmartFile[] getFiles() {
        return files;
    }

    public void setFiles(SmartFile[] files) {
        this.files = files;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public boolean isNeedBatch() {
        return needBatch;
    }

    public void setNeedBatch(boolean needBatch) {
        this.needBatch = needBatch;
    }
}
