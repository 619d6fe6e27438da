/*
 * Bound service that plays one voice file at a time and makes the icon given to setImageView blink
 * while playback runs. A caller binds, gets the service through PlayBinder, calls setImageView,
 * then calls play. play releases any earlier player first, and completion, errors or destroy
 * release the player and stop the blink. imageView and animatingView are kept apart, so the icon
 * for the next play can change without losing track of the one currently blinking.
 */
package com.android.xbdedu.tongxinfamily.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 绑定式服务：播放一条语音文件，播放期间让点中的图标闪烁。
 */
public class PlayService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final Logger logger = LoggerFactory.getLogger(PlayService.class);

    /**
     * A single binder instance is returned to every client.
     */
    private final PlayBinder binder = new PlayBinder();
    /**
     * The current player, null when idle; it is replaced on each successful play.
     */
    private MediaPlayer mediaPlayer;
    private ImageView imageView;
    private ImageView animatingView;

    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * 下一次 play 时闪烁的图标。
     */
    public void setImageView(ImageView view) {
        this.imageView = view;
    }

    /**
     * 停止正在闪烁的图标（上一次 play 的那个）。
     */
    public void stopPlayVoiceAnimation() {
        if (animatingView != null) {
            animatingView.clearAnimation();
            animatingView = null;
        }
    }

    /**
     * 从头播放文件，停掉正在播放的语音。
     */
    public void play(String path) {
        // Releasing first makes a new play interrupt the current one rather than overlap it.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            logger.error("play " + path + " failed", e);
            player.release();
            // On failure the new player was never stored, so only it is released and the earlier
            // blink is stopped.
            stopPlayVoiceAnimation();
            return;
        }
        mediaPlayer = player;
        startAnimation();
    }

    private void startAnimation() {
        stopPlayVoiceAnimation();
        if (imageView != null) {
            // Alpha runs from 1 to 0.2 over 400 ms and then reverses, repeating without end, so
            // one full blink takes 800 ms until clearAnimation stops it.
            Animation blink = new AlphaAnimation(1f, 0.2f);
            blink.setDuration(400);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            imageView.startAnimation(blink);
            animatingView = imageView;
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        stopPlayVoiceAnimation();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        logger.error("play error " + what + "," + extra);
        releasePlayer();
        stopPlayVoiceAnimation();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopPlayVoiceAnimation();
        super.onDestroy();
    }
}
