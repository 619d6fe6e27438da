/*
 * Immutable download request that wraps a single SmartFile, whose url and filePath describe the
 * transfer.
 */
package com.lanratra.android.common.event;

import com.lanratra.android.common.persist.SmartFile;

/**
 * 文件下载请求（url -> filePath）
 */
public class FileDownloadProduceEvent {

    private final SmartFile file;

    public FileDownloadProduceEvent(SmartFile file) {
        this.file = file;
    }

    public SmartFile getFile() {
        return file;
    }
}
