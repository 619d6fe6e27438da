/*
 * Immutable result of a non-batch upload; listeners match it to their request by eventId, which
 * holds the request's batchId.
 */
package com.lanratra.android.common.event;

import java.util.Map;

/**
 * 上传结果（FileUploadProduceEvent 非批量时），resultCode 1 成功 / 0 失败；fileMap: 本地路径 -> 服务器文件ID
 */
public class EventUploadFileRes {

    private final String eventId;
    private final int resultCode;
    private final String resultMsg;
    /**
     * Assigned by reference, not copied, so later changes made through the caller's map show up in
     * getFileMap.
     */
    private final Map<String, String> fileMap;

    public EventUploadFileRes(String eventId, int resultCode, String resultMsg, Map<String, String> fileMap) {
        this.eventId = eventId;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.fileMap = fileMap;
    }

    public String getEventId() {
        return eventId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public Map<String, String> getFileMap() {
        return fileMap;
    }
}
