/*
 * Callback for when a player finishes preparing and when playback completes.
 */
package com.android.xbdedu.tongxinfamily.util;

/**
 * 播放器的回调接口，在准备完成或播放完成时调用
 */
public interface PlayerCallback {

	void onPrepared();
	
	void onCompletion();
}
