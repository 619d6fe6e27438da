/*
 * Plays one local audio file at a time and mirrors its progress onto a SeekBar and a time label.
 * playUrl releases any earlier player and prepares a new one asynchronously; onPrepared then
 * starts it and tells the callback. While playing, a main-thread runnable refreshes the position
 * every 200 ms and stops rescheduling once playback is no longer running. Pause, stop and
 * completion also remove it.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 播放本地音频，播放时每 200 毫秒把进度写到 SeekBar 和时间文本。
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final Logger logger = LoggerFactory.getLogger(Player.class);

    public MediaPlayer mediaPlayer;
    /**
     * 最近一次刷新时的播放位置（毫秒）。
     */
    public int currentPosition;

    private final SeekBar seekBar;
    private final TextView timeView;
    private PlayerCallback callback;
    /**
     * Bound to the main looper so the ticker always touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                currentPosition = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (duration > 0) {
                    // Scales the position to the bar's max; the long cast keeps max × position
                    // from overflowing int. E.g. max 100 at 30000 of 60000 ms gives 50.
                    seekBar.setProgress((int) ((long) seekBar.getMax() * currentPosition / duration));
                }
                timeView.setText(PlayerTimeUtils.convertMilliSecondToMinute2(currentPosition));
                handler.postDelayed(this, 200);
            }
        }
    };

    public Player(SeekBar seekBar, TextView timeView) {
        this.seekBar = seekBar;
        this.timeView = timeView;
    }

    public void setMyPlayerCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * 从头播放文件，准备好后开始。
     */
    public void playUrl(String path) {
        // Releasing first keeps at most one player alive.
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            logger.error("play " + path + " failed", e);
            stop();
        }
    }

    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            // Removing before posting keeps exactly one ticker running, even if play is called
            // twice.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(ticker);
    }

    public void stop() {
        handler.removeCallbacks(ticker);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentPosition = 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        play();
        if (callback != null) {
            callback.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(ticker);
        // Only the stored position is reset; the bar and label keep their last values unless the
        // callback resets them.
        currentPosition = 0;
        if (callback != null) {
            callback.onCompletion();
        }
    }
}
