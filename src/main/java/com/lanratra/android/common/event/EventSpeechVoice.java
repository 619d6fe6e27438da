/*
 * Immutable event that pairs a speech recognition task id with its recognized text; both values
 * are fixed in the constructor and never change.
 */
package com.lanratra.android.common.event;

/**
 * 语音识别结果
 */
public class EventSpeechVoice {

    private final String taskId;
    private final String content;

    public EventSpeechVoice(String taskId, String content) {
        this.taskId = taskId;
        this.content = content;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getContent() {
        return content;
    }
}
