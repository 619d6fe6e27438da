/*
 * Holds an audio file path and a second count, which stay null and 0 until their setters run.
 */
package com.android.xbdedu.tongxinfamily.persist;

public class TGiftAudio {

	private String filePath;

	private int second;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

}
