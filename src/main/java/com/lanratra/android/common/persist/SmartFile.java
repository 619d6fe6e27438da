/*
 * Describes one upload or download task. The task id and url are fixed; the path, type and an
 * untyped extra value can change. The done and serverFileId fields record an upload's outcome on
 * the object itself, and batch results return these same objects.
 */
package com.lanratra.android.common.persist;

/**
 * 上传/下载任务文件
 */
public class SmartFile {

    private final String taskId;
    private final String url;
    private String filePath;
    private String fileType;
    /**
     * Untyped value carried with the task; this class only stores and returns it.
     */
    private Object reserved1;
    private boolean done;
    private String serverFileId;

    public SmartFile(String taskId, String url, String filePath) {
        this.taskId = taskId;
        this.url = url;
        this.filePath = filePath;
    }

    /**
     * 任务ID以请求类名开头，结果事件据此过滤
     */
    public SmartFile(Class<?> owner, String tag, String url, String filePath) {
        // No separator is added: owner com.example.Foo with tag "_1" gives "com.example.Foo_1". A
        // null owner throws NullPointerException before any field is set.
        this(owner.getName() + tag, url, filePath);
    }

    public String getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Object getReserved1() {
        return reserved1;
    }

    public void setReserved1(Object reserved1) {
        this.reserved1 = reserved1;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getServerFileId() {
        return serverFileId;
    }

    public void setServerFileId(String serverFileId) {
        this.serverFileId = serverFileId;
    }
}
