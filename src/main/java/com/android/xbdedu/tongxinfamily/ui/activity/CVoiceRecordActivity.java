/*
 * Records a voice clip, lets the user play it back, and returns the clip's WAV path and length in
 * seconds to the caller. The int field status holds one state, and handleRecord moves between
 * states on each tap of the record or play button. While recording, timing posts a 100 ms tick
 * that adds to voiceLength, updates the clock and, in the last 30 seconds, sends COUNTDOWN
 * messages through timerHandler to handlerListener. When the tick reaches MAX_LENGTH,
 * stopAudioRecord switches to the playback states. rend builds the player from views that find
 * looks up, so find must run before rend.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.ui.view.FlickerTextView;
import com.android.xbdedu.tongxinfamily.util.AudioRecordUtils;
import com.android.xbdedu.tongxinfamily.util.Player;
import com.android.xbdedu.tongxinfamily.util.PlayerCallback;
import com.android.xbdedu.tongxinfamily.util.PlayerTimeUtils;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.ui.listener.ViewRenderHandlerListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录制音频
 * 
 */
public class CVoiceRecordActivity extends UBaseActivity implements MyKidConfig,IConfig {
    private static final Logger logger = LoggerFactory.getLogger(CVoiceRecordActivity.class);
    private AudioRecordUtils mRecordUtils;
    private TextView bt_record_sound, bt_player_sound, bt_record_over, bt_record_rerecord, tv_record_time,
            tv_player_time, tv_record_hint, tv_player_length;
    private SeekBar sb_record_player;
    private FlickerTextView ftv_record_rec;
    /**
     * Timestamp base name with no directory or suffix; the recorder gets it, and getWAVFilePath
     * turns it into the file that is played and returned.
     */
    private String audioRecordFileName;
    private Player player;

    /**
     * Recording states come first and playback states after.
     */
    private static final int STATUS_PREPARE = 0;
    private static final int STATUS_RECORDING = 1;
    private static final int STATUS_PAUSE = 2;

    /**
     * Playback states are 3 to 5; handleRecord sends these to the player and the lower values to
     * the recorder.
     */
    private static final int STATUS_PLAY_PREPARE = 3;
    private static final int STATUS_PLAY_PLAYING = 4;
    private static final int STATUS_PLAY_PAUSE = 5;

    /**
     * Message code shared by the tick in timing and by handlerListener; the two only need to
     * agree.
     */
    private static final int COUNTDOWN = 1638;
    /**
     * 300,000 ms, so the countdown hint starts at 270,000 ms.
     */
    private static final int MAX_LENGTH = 1000 * 60 * 5;// 最大录音时长1000*60*5;

    private int status = STATUS_PREPARE;
    private AudioManager vAudioManager;
    /**
     * Set only when stopOtherPlayer paused outside music, so ResumeOtherPlayer toggles it back at
     * most once.
     */
    private boolean mOtherPlaying = false; // 是否有其他音乐播放

    /**
     * Elapsed recording time in ms, counted by the tick in 100 ms steps; static, so all instances
     * of this activity share it.
     */
    private static int voiceLength;
    private boolean isRecordOver = false;

    private Handler handler = new Handler();
    /**
     * The tick now scheduled, or null when none is; pauseAudioRecord removes it and nulls it.
     */
    private Runnable runnable;
    AlertDialog.Builder dialog;
    /**
     * Built in bind around handlerListener, which handles the COUNTDOWN messages that timing sends
     * through it.
     */
    private SafeHandler timerHandler;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_resource_soundrecord);
        vAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void find() {
        bt_record_sound = (TextView) getView(R.id.bt_record_sound);
        bt_player_sound = (TextView) getView(R.id.bt_player_sound);
        bt_record_over = (TextView) getView(R.id.bt_record_over);
        bt_record_rerecord = (TextView) getView(R.id.bt_record_rerecord);
        tv_record_time = (TextView) getView(R.id.tv_record_time);
        tv_player_time = (TextView) getView(R.id.tv_player_time);
        tv_record_hint = (TextView) getView(R.id.tv_record_hint);
        tv_player_length = (TextView) getView(R.id.tv_player_length);
        sb_record_player = (SeekBar) getView(R.id.sb_record_player);
        ftv_record_rec = (FlickerTextView) getView(R.id.ftv_record_rec);
    }

    @Override
    public void bind() {
        bt_record_sound.setOnClickListener(onClickListener);
        bt_player_sound.setOnClickListener(onClickListener);
        bt_record_over.setOnClickListener(onClickListener);
        bt_record_rerecord.setOnClickListener(onClickListener);
        sb_record_player.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        // The seek bar and play button stay inert until a recording has been stopped and
        // showListen runs.
        sb_record_player.setEnabled(false);
        bt_player_sound.setClickable(false);
        timerHandler = new SafeHandler(this, handlerListener);
    }

    @Override
    public void rend() {
        setCenterTitle(R.string.record);
        setLeftTitle(getResources().getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);

        audioRecordFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date(System
                .currentTimeMillis()));
        mRecordUtils = new AudioRecordUtils(this, this, audioRecordFileName);
        // The player updates this seek bar and time label itself, and m_PlayerCallBack tells the
        // activity when playback is ready or done.
        player = new Player(sb_record_player, tv_player_time);
        player.setMyPlayerCallback(m_PlayerCallBack);
    }

    @Override
    public void post() {
    }

    @Override
    public void destroy() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On leaving the screen, outside music is resumed, and closeActivity pauses any playback
        // or recording.
        ResumeOtherPlayer();
        closeActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back pauses work first, then asks; returning true consumes the key, so the activity only
        // finishes if the dialog is confirmed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            showCancelDialog();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    private String getAudioRecordPath(String path) {
        return mapp.getStoragePath(AUDIO_RECORD) + File.separator + path + PCM_SUFFIX;
    }

    /**
     * The playback and result file lives under AUDIO_FILES with WAV_SUFFIX, while the PCM paths
     * use AUDIO_RECORD.
     */
    private String getWAVFilePath(String path) {
        return mapp.getStoragePath(AUDIO_FILES) + File.separator + path + WAV_SUFFIX;
    }

    private String getPCMFilePath(String path) {
        return mapp.getStoragePath(AUDIO_RECORD) + File.separator + path + PCM_SUFFIX;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Rapid repeat taps are dropped, so one double tap cannot advance the state twice.
            if (!PlayerTimeUtils.isFastDoubleClick(v))
                switch (v.getId()) {
                    case R.id.main_title_bar_left_txt:
                        closeActivity();
                        showCancelDialog();
                        break;
                    case R.id.bt_record_over:
                        // The first tap ends recording; the next tap, with the clip ready, returns
                        // it and finishes.
                        if (!isRecordOver) {// 未录制完成
                            stopAudioRecord();
                            isRecordOver = true;
                        } else {// 录制完成
                            isRecordOver = false;
                            Intent mIntent = new Intent();
                            // Integer division truncates, e.g. 4,950 ms is sent as 4 seconds.
                            mIntent.putExtra(AUDIO_SECOND, voiceLength / 1000);
                            mIntent.putExtra(AUDIO_PATH, getWAVFilePath(audioRecordFileName));
                            setResult(RESULT_OK, mIntent);
                            finish();
                        }
                        break;
                    case R.id.bt_record_rerecord:
                        resetAudioRecord();
                        break;
                    case R.id.bt_record_sound:
                        handleRecord();
                        break;
                    // Both buttons share handleRecord; the current status decides whether it
                    // records or plays.
                    case R.id.bt_player_sound:
                        handleRecord();
                        break;
                }
        }
    };

    /**
     * Pauses rather than closes: playback that is playing is paused, and recording is paused so it
     * can resume if the cancel dialog is declined.
     */
    private void closeActivity() {
        // 播放界面: only a playing player is paused; a loaded or finished one stays ready to play
        if (status == STATUS_PLAY_PLAYING) {
            player.pause();
            bt_player_sound.setBackgroundResource(R.mipmap.icon_player_start);
            status = STATUS_PLAY_PAUSE;
            sb_record_player.setEnabled(false);
        }

        // 录制界面
        if (status == STATUS_RECORDING) {
            pauseAudioRecord();

            bt_record_sound.setBackgroundResource(R.mipmap.icon_record_start);
            status = STATUS_PAUSE; // 暂停录制
            bt_record_rerecord.setVisibility(View.VISIBLE); // 重新录制和录制完成按钮可见
            bt_record_over.setVisibility(View.VISIBLE);

            if (ftv_record_rec.getVisibility() == View.VISIBLE) {
                ftv_record_rec.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Confirming deletes the recorded files, releases the recorder and finishes without a result;
     * cancelling only dismisses, leaving the paused state.
     */
    private void showCancelDialog() {
        dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.record_cancel_hint));
        dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRecordUtils.deleteAllFiles(0); // 取消时删除录音文件

                if (mRecordUtils != null) {
                    mRecordUtils.releaseAudioRecord();
                }
                dialog.cancel();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.create().show();
    }

    // 录制完成后显示播放按钮
    private void showListen() {
        bt_player_sound.setClickable(true);
        bt_player_sound.setBackgroundResource(R.mipmap.icon_player_start);
        bt_record_over.setBackgroundResource(R.mipmap.icon_player_save);
        tv_record_time.setText(PlayerTimeUtils.convertMilliSecondToMinute2(voiceLength));
        tv_player_length.setText(PlayerTimeUtils.convertMilliSecondToMinute2(voiceLength));
    }

    /**
     * One state step per tap: PREPARE starts recording from zero, RECORDING pauses, PAUSE resumes,
     * PLAY_PREPARE loads and plays the WAV, PLAY_PLAYING pauses, PLAY_PAUSE resumes.
     */
    public void handleRecord() {
        switch (status) {
            case STATUS_PREPARE:
                stopOtherPlayer();
                mRecordUtils.startRecord();
                bt_record_sound.setBackgroundResource(R.mipmap.icon_record_pause);
                status = STATUS_RECORDING;

                // Reset only on a fresh start; resuming from PAUSE keeps the total, so paused
                // spans add up.
                voiceLength = 0;
                timing();

                if (ftv_record_rec.getVisibility() == View.INVISIBLE) {
                    ftv_record_rec.setVisibility(View.VISIBLE);
                }
                break;
            case STATUS_RECORDING:
                pauseAudioRecord();
                bt_record_sound.setBackgroundResource(R.mipmap.icon_record_start);
                status = STATUS_PAUSE; // 暂停录制
                bt_record_rerecord.setVisibility(View.VISIBLE); // 重新录制和录制完成按钮可见
                bt_record_over.setVisibility(View.VISIBLE);

                if (ftv_record_rec.getVisibility() == View.VISIBLE) {
                    ftv_record_rec.setVisibility(View.INVISIBLE);
                }
                break;
            case STATUS_PAUSE:
                stopOtherPlayer();
                mRecordUtils.startRecord();
                bt_record_sound.setBackgroundResource(R.mipmap.icon_record_pause);
                status = STATUS_RECORDING; // 回到录制状态

                if (ftv_record_rec.getVisibility() == View.INVISIBLE) {
                    ftv_record_rec.setVisibility(View.VISIBLE);
                }

                // A new tick is scheduled because pausing removed the old one and nulled runnable.
                timing();
                break;
            case STATUS_PLAY_PREPARE:
                stopOtherPlayer();
                bt_player_sound.setBackgroundResource(R.mipmap.icon_player_pause);
                // The WAV path is loaded on each start from PLAY_PREPARE; onCompletion returns
                // here, so a replay starts from the file again.
                player.playUrl(getWAVFilePath(audioRecordFileName));
                status = STATUS_PLAY_PLAYING;
                sb_record_player.setEnabled(true);
                break;
            case STATUS_PLAY_PLAYING:
                player.pause();
                bt_player_sound.setBackgroundResource(R.mipmap.icon_player_start);
                status = STATUS_PLAY_PAUSE;
                sb_record_player.setEnabled(false);
                break;
            case STATUS_PLAY_PAUSE:
                stopOtherPlayer();
                player.play();
                bt_player_sound.setBackgroundResource(R.mipmap.icon_player_pause);
                status = STATUS_PLAY_PLAYING;
                sb_record_player.setEnabled(true);
                break;
        }
    }

    /**
     * Removing the tick freezes voiceLength while the recorder is paused.
     */
    public void pauseAudioRecord() {
        mRecordUtils.pauseRecord();

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Reached from the finish button or from the tick at MAX_LENGTH; the record button is disabled
     * until resetAudioRecord.
     */
    public void stopAudioRecord() {
        pauseAudioRecord();

        mRecordUtils.stopRecord();
        status = STATUS_PLAY_PREPARE;
        bt_record_sound.setBackgroundResource(R.mipmap.icon_record_noclick);
        bt_record_sound.setClickable(false);

        showListen();

        if (ftv_record_rec.getVisibility() == View.VISIBLE) {
            ftv_record_rec.setVisibility(View.INVISIBLE);
        }

        isRecordOver = true;
        bt_record_rerecord.setVisibility(View.VISIBLE); // 显示“重新录制”按钮
        bt_record_over.setBackgroundResource(R.mipmap.icon_player_save);
        bt_record_over.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the screen to its first state; the same audioRecordFileName is kept for the next
     * recording.
     */
    @SuppressLint("NewApi")
    public void resetAudioRecord() {
        player.stop();
        pauseAudioRecord();
        mRecordUtils.reRecord();
        status = STATUS_PREPARE;

        voiceLength = 0;

        tv_record_time.setTextColor(Color.BLACK);
        tv_record_time.setText(PlayerTimeUtils.convertMilliSecondToMinute2(voiceLength));

        bt_record_sound.setBackgroundResource(R.mipmap.icon_record_start);
        bt_record_sound.setClickable(true);
        bt_player_sound.setBackgroundResource(R.mipmap.icon_player_noclick);
        bt_player_sound.setClickable(false);
        bt_record_over.setBackgroundResource(R.mipmap.icon_record_over);
        bt_record_over.setVisibility(View.GONE);
        bt_record_rerecord.setVisibility(View.GONE); // 隐藏“重新录制”按钮

        isRecordOver = false;

        sb_record_player.setProgress(0);
        // Matches the minute:second form of convertMilliSecondToMinute2 at zero.
        tv_player_time.setText("00:00");
        tv_player_length.setText("00:00");
        sb_record_player.setEnabled(false);
        if (ftv_record_rec.getVisibility() == View.VISIBLE) {
            ftv_record_rec.setVisibility(View.INVISIBLE);
        }
        if (tv_record_hint.getVisibility() == View.VISIBLE) {
            tv_record_hint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 暂停手机音乐播放器
     */
    private void stopOtherPlayer() {
        // Only music that is active is paused, and the broadcast toggles pause in a player that
        // listens for this music service command.
        boolean vIsActive = vAudioManager.isMusicActive();
        if (vIsActive) {
            mOtherPlaying = true;
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "togglepause");
            sendBroadcast(i);
        }
    }

    /**
     * 恢复手机音乐播放器播放
     */
    private void ResumeOtherPlayer() {
        // Sends the same toggle command again, which resumes playback only because stopOtherPlayer
        // paused it.
        if (mOtherPlaying) {
            mOtherPlaying = false;
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "togglepause");
            sendBroadcast(i);
        }
    }

    private PlayerCallback m_PlayerCallBack = new PlayerCallback() {

        @Override
        public void onPrepared() {
            sb_record_player.setEnabled(true);
        }

        // Back to PLAY_PREPARE so the next tap reloads the file through playUrl.
        @Override
        public void onCompletion() {
            status = STATUS_PLAY_PREPARE;
            sb_record_player.setProgress(0);
            tv_player_time.setText("00:00");
            bt_player_sound.setBackgroundResource(R.mipmap.icon_player_start);
            sb_record_player.setEnabled(false);
        }
    };

    /**
     * Each tick: send the countdown if in the last 30 s, stop at the limit, else add 100 ms and
     * reschedule while still recording. Once status leaves RECORDING, the tick is not rescheduled.
     */
    private void timing() {
        runnable = new Runnable() {
            @Override
            public void run() {
                logger.info("[status]:" + status);
                // Seconds are rounded up before subtracting, e.g. 275,300 ms gives 276 s and 300 -
                // 276 = 24 remaining; 270,000 ms gives 30.
                if (voiceLength >= MAX_LENGTH - 30 * 1000) { // 最后30秒开始倒计时
                    int last = voiceLength % 1000;
                    int voclength;
                    if (last > 0) {
                        voclength = voiceLength / 1000 + 1;
                    } else {
                        voclength = voiceLength / 1000;
                    }
                    int remaining = MAX_LENGTH / 1000 - voclength;
                    // The clamp keeps the hint from going below zero.
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    timerHandler.obtainMessage(COUNTDOWN, remaining).sendToTarget();
                }
                // At 300,000 ms the countdown of 0 was just sent, then recording stops and no
                // further tick is posted.
                if (voiceLength >= MAX_LENGTH) {
                    stopAudioRecord();
                } else if (status == STATUS_RECORDING) {
                    // Grows by 100 per tick, so it counts ticks rather than measuring the audio.
                    voiceLength += 100;
                    tv_record_time.setText(PlayerTimeUtils.convertMilliSecondToMinute2(voiceLength));
                    logger.info("[time]:" + PlayerTimeUtils.convertMilliSecondToMinute2(voiceLength));
                    handler.postDelayed(this, 100);
                }
            }
        };

        handler.postDelayed(runnable, 100);
    }

    /**
     * Shows the remaining seconds in tv_record_hint, making it visible on the first countdown
     * message.
     */
    private ViewRenderHandlerListener handlerListener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case COUNTDOWN: {
                        if (msg.obj == null) {
                            return;
                        }
                        if (tv_record_hint.getVisibility() == View.INVISIBLE) {
                            tv_record_hint.setVisibility(View.VISIBLE);
                        }
                        // The Integer remaining that timing boxed into obtainMessage.
                        int countdown = (Integer) msg.obj;
                        tv_record_hint.setText("您还可以录制" + countdown + "秒");
                        break;
                    }
                }
            }
        }
    };

    /**
     * Maps the bar position to milliseconds while dragging and seeks there when the drag ends.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (player != null && player.mediaPlayer != null) {
                // Bar position to ms, e.g. duration 60,000, progress 25 of max 100 gives 15,000.
                this.progress = player.mediaPlayer.getDuration() * progress / seekBar.getMax();
                // The label shows the player's currentPosition, not the computed drag target.
                tv_player_time.setText(PlayerTimeUtils.convertMilliSecondToMinute2(player.currentPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touching the bar pauses playback and sets PLAY_PAUSE so the play button resumes
            // correctly.
            if (player != null) {
                player.pause();
                bt_player_sound.setBackgroundResource(R.mipmap.icon_player_start);
                status = STATUS_PLAY_PAUSE; // 拖动进度时改变状态
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()的相对数字
            if (player.mediaPlayer != null) {
                // Seeks to the ms value computed during the drag, then resumes playback and sets
                // PLAY_PLAYING.
                player.mediaPlayer.seekTo(progress);
                player.play();
                bt_player_sound.setBackgroundResource(R.mipmap.icon_player_pause);
                status = STATUS_PLAY_PLAYING; // 改变为继续播放
            }
        }
    }
}
