/*
 * Holds one attachment path for a gift, plus a flag telling whether that path points to a video
 * rather than an image.
 */
package com.android.xbdedu.tongxinfamily.persist;

/**
 * 礼物里的图片或视频（isVideo 区分）
 */
public class TGiftHybridImage {

    private String filePath;
    private boolean video;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
