/*
 * A static holder for the bound playback service; it is null until set, and every caller in the
 * process reads the same instance.
 */
package com.android.xbdedu.tongxinfamily.util;

import com.android.xbdedu.tongxinfamily.service.PlayService;

/**
 * 应用内共享的对象：绑定成功的播放服务。
 */
public class AppCache {

    private static PlayService playService;

    public static PlayService getPlayService() {
        return playService;
    }

    public static void setPlayService(PlayService service) {
        playService = service;
    }
}
