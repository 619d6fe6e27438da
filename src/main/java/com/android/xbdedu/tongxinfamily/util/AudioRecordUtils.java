/*
 * Records microphone audio for one named clip in two stages. startRecord opens a 16 kHz mono
 * 16-bit recorder and starts a worker thread that appends raw samples to the PCM file. pauseRecord
 * stops the recorder and waits for that thread, and a later startRecord appends to the same file,
 * so paused takes join into one recording. stopRecord releases the recorder, copies the PCM behind
 * a 44-byte WAV header into the WAV file, and deletes the PCM when that succeeds. The recording
 * flag is the only state shared with the worker thread.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.lanratra.android.common.application.MainerApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录音：16 kHz 单声道 16 位 PCM 追加写入 AUDIO_RECORD/名称.pcm（可暂停、继续），
 * stopRecord 时转成 AUDIO_FILES/名称.wav。
 */
public class AudioRecordUtils implements MyKidConfig {

    private static final Logger logger = LoggerFactory.getLogger(AudioRecordUtils.class);

    private static final int SAMPLE_RATE = 16000;
    /**
     * Bytes per second for 16-bit mono: 16000 × 2 = 32000.
     */
    private static final int BYTE_RATE = SAMPLE_RATE * 2;

    /**
     * deleteAllFiles 的参数：删除 PCM 和 WAV；其他值只删 PCM。
     */
    public static final int DELETE_ALL = 0;

    private final Activity activity;
    private final File pcmFile;
    private final File wavFile;

    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Volatile because the worker thread polls it to know when to stop.
     */
    private volatile boolean recording = false;

    public AudioRecordUtils(Context context, Activity activity, String fileName) {
        this.activity = activity;
        MainerApplication app = (MainerApplication) context.getApplicationContext();
        pcmFile = new File(app.getStoragePath(AUDIO_RECORD), fileName + PCM_SUFFIX);
        wavFile = new File(app.getStoragePath(AUDIO_FILES), fileName + WAV_SUFFIX);
    }

    /**
     * 开始或继续录音。
     */
    public void startRecord() {
        if (recording) {
            return;
        }
        try {
            if (audioRecord == null) {
                // The buffer holds at least 200 ms of audio (6400 bytes), or the platform minimum
                // when that is larger.
                int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), BYTE_RATE / 5);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            }
            // When the microphone cannot be opened, the AudioRecord is left uninitialized rather
            // than failing in the constructor, so this check sends that case to the failure path
            // below.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            pcmFile.getParentFile().mkdirs();
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            logger.error("start record failed", e);
            // Any failure drops the recorder so the next startRecord builds a fresh one. The
            // message is posted to the UI thread because this method may run on another thread.
            releaseAudioRecord();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "无法录音，请检查录音权限", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Set only after startRecording succeeds, so pauseRecord never stops a recorder that did
        // not start.
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writePcm();
            }
        }, "AudioRecordUtils");
        recordThread.start();
    }

    private void writePcm() {
        // Each read takes 100 ms of audio (3200 bytes).
        byte[] buffer = new byte[BYTE_RATE / 10];
        long start = System.nanoTime();
        long written = 0;
        // The file is opened in append mode, so each resumed take extends it.
        try (OutputStream out = new FileOutputStream(pcmFile, true)) {
            while (recording) {
                // never ahead of the time really recorded (a source may deliver faster than real time)
                if (written * 1000000000L >= (System.nanoTime() - start) * BYTE_RATE) {
                    // E.g. after 0.5 s, at most 16000 bytes may be written; once that is reached,
                    // the loop sleeps 10 ms and checks again.
                    Thread.sleep(10);
                    continue;
                }
                int n = audioRecord.read(buffer, 0, buffer.length);
                // A read of zero or an error code ends the loop; this also happens once
                // pauseRecord stops the recorder.
                if (n <= 0) {
                    break;
                }
                out.write(buffer, 0, n);
                written += n;
            }
        } catch (IOException | InterruptedException e) {
            logger.error("write " + pcmFile + " failed", e);
        }
    }

    public void pauseRecord() {
        if (!recording) {
            return;
        }
        // The flag is cleared first so the loop exits; stopping the recorder releases a read
        // blocked inside it.
        recording = false;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            logger.error("stop record failed", e);
        }
        try {
            // Waiting makes sure the PCM file is closed before stopRecord reads it. On interrupt
            // the wait is abandoned and the interrupt status is kept on the thread.
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
    }

    /**
     * 结束录音并生成 WAV；成功后删除 PCM。
     */
    public void stopRecord() {
        // Releasing includes pausing, so all samples are on disk before conversion.
        releaseAudioRecord();
        if (writeWav()) {
            // Any value other than DELETE_ALL removes only the PCM, keeping the new WAV.
            deleteAllFiles(1);
        }
    }

    /**
     * 重新录制：丢弃已录的 PCM 和 WAV。
     */
    public void reRecord() {
        pauseRecord();
        // The recorder itself is kept, so the next startRecord reuses it and writes a new PCM
        // file.
        deleteAllFiles(DELETE_ALL);
    }

    public void deleteAllFiles(int type) {
        pcmFile.delete();
        if (type == DELETE_ALL) {
            wavFile.delete();
        }
    }

    public void releaseAudioRecord() {
        pauseRecord();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private boolean writeWav() {
        wavFile.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(pcmFile);
             OutputStream out = new FileOutputStream(wavFile)) {
            // The header uses the PCM length taken before copying, so the file must not grow
            // during the copy.
            out.write(wavHeader(pcmFile.length()));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            logger.error("write " + wavFile + " failed", e);
            // On failure the PCM is left in place, since stopRecord deletes it only on success.
            return false;
        }
    }

    private static byte[] wavHeader(long dataLength) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The header is little-endian. The RIFF size counts everything after its first 8 bytes,
        // e.g. 32000 data bytes (one second) give 32036.
        b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataLength));
        b.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
        // Format 1 (PCM), 1 channel, sample rate and byte rate, then a block align of 2 bytes and
        // 16 bits per sample.
        b.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTE_RATE);
        b.putShort((short) 2).putShort((short) 16);
        // The data chunk size is the raw PCM length; the samples follow directly after the header.
        b.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataLength);
        return b.array();
    }
}
