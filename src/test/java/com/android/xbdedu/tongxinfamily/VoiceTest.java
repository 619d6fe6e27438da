/*
 * Robolectric tests cover voice recording, playback and speech input for the gift screen, which
 * device() reaches by signing in, agreeing to the convention and tapping bt_home_make. Audio comes
 * from a shadow AudioRecord that fills every read with 0x11 bytes. Each MediaPlayer shadow created
 * is kept in players, so player() reaches the newest one. Recordings are checked on disk: a file
 * sits under AUDIO_RECORD while recording, and a WAV sits under AUDIO_FILES once stopped. Time
 * advances through AppDriver.waitFor, or by idling the main looper in 100 ms steps for the
 * five-minute case.
 */
package com.android.xbdedu.tongxinfamily;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.util.PlayerTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private final AppDriver app = new AppDriver();
    private final MyKidApplication m = (MyKidApplication) RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void device() throws Exception {
        // Grants camera, microphone and location permissions up front so the screens under test
        // find them held.
        shadowOf(m).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {   // the microphone hears 0x11s
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Fills exactly the requested range and reports it full, so every read yields n
                // bytes of 0x11.
                Arrays.fill(b, off, off + n, (byte) 0x11);
                return n;
            }
        });
        // Player shadows are collected in creation order, and player() reads the last one.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        PlayerTimeUtils.isFastDoubleClick(new View(m));          // a click time of an earlier test's clock
        app.signIn("parent1", "123456");
        app.click("bt_convention_agree");
        // Each test starts on the screen opened here, which later assertions name
        // TSendGiftActivity.
        app.click("bt_home_make");
    }

    @After
    public void stop() {
        AppDriver.stopServer();
    }

    private String text(String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Lists the files in the app storage folder that getStoragePath gives for sub.
     */
    private File[] dir(String sub) {
        return new File(m.getStoragePath(sub)).listFiles();
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    @Test
    public void recordPauseResumeStopPlaySeekAndReturn() throws Exception {
        app.click("iv_send_audio");
        Activity rec = app.current();
        // Records 1.5 s, pauses for 0.8 s, then resumes for 1.2 s. The clock reads 00:01 after the
        // first burst, and the total of about 2.7 s reads 00:02, so whole seconds are truncated.
        app.click("bt_record_sound");
        app.waitFor(1500);
        app.click("bt_record_sound");                        // pause: the length stands
        app.waitFor(800);
        assertEquals("00:01", text("tv_record_time"));
        // Re-record becomes visible once recording has been paused.
        assertEquals(View.VISIBLE, app.view("bt_record_rerecord").getVisibility());
        app.click("bt_record_sound");
        app.waitFor(1200);
        app.click("bt_record_over");                         // stop: WAV written, PCM gone
        assertEquals("00:02", text("tv_player_length"));
        assertEquals(0, dir(MyKidConfig.AUDIO_RECORD).length);
        File wav = dir(MyKidConfig.AUDIO_FILES)[0];
        byte[] b = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF sits at offset 0 and WAVE at 8. The int at 24 is the sample rate, 16000, and the
        // int at 40 is the data length, which is the file size minus the 44-byte header.
        assertEquals("RIFFWAVE", new String(b, 0, 4) + new String(b, 8, 4));
        assertEquals(16000, h.getInt(24));
        assertEquals(b.length - 44, h.getInt(40));
        // At 16 kHz, 16-bit mono, 32000 bytes make one second, so 48000 bytes is the 1.5 s of the
        // first burst alone, a lower bound.
        assertTrue(b.length - 44 >= 48000);
        // The last data byte is the microphone's 0x11, showing that the recorded samples reached
        // the file unchanged.
        assertEquals(0x11, b[b.length - 1]);
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // back, but stay
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Playback length in ms from the data bytes; for example, 86400 bytes give 86400 × 1000 /
        // 32000 = 2700 ms.
        int ms = (int) ((wav.length() - 44) * 1000 / 32000);   // 16 kHz 16 bit mono
        app.click("bt_player_sound");
        app.waitFor(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        SeekBar sb = (SeekBar) app.view("sb_record_player");
        SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        // Starting a drag pauses playback. Releasing at half the bar seeks to at least half the
        // length and resumes playing.
        l.onStartTrackingTouch(sb);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        sb.setProgress(sb.getMax() / 2);
        l.onStopTrackingTouch(sb);
        app.follow();
        assertTrue(player().getCurrentPositionRaw() >= ms / 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        app.waitFor(ms / 2 + 400);                           // at the end: back to the start
        assertEquals(0, sb.getProgress());
        assertEquals("00:00", text("tv_player_time"));

        app.waitFor(600);
        // After playback, stop returns the WAV path and whole seconds to the caller, and the 2
        // matches the 00:02 shown.
        app.click("bt_record_over");
        assertEquals("TSendGiftActivity", app.currentName());
        assertEquals(wav.getPath(), shadowOf(rec).getResultIntent().getStringExtra("AUDIOPATH"));
        assertEquals(2, shadowOf(rec).getResultIntent().getIntExtra("AUDIOSECOND", 0));
        // The gift screen lists the clip as its seconds followed by a double-quote mark, e.g. 2".
        assertTrue(app.texts(), app.texts().contains("2\""));
    }

    @Test
    public void tapInTheGiftsAudioListPlaysThroughPlayService() throws Exception {
        app.recordVoice();
        File wav = dir(MyKidConfig.AUDIO_FILES)[0];
        ListView list = (ListView) app.view("lv_gift_sound");
        // Builds row 0 straight from the adapter and clicks it. The newest player must then be
        // started on that WAV's path, and the row's voice icon must be animating.
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        app.follow();
        assertEquals(DataSource.toDataSource(wav.getPath()), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertNotNull(row.findViewById(R.id.iv_audio_voice).getAnimation());

        row.findViewById(R.id.iv_audio_delete).performClick();   // delete dialog: cancel keeps, confirm drops
        app.click("bt_exit_cancel");
        // The count stays 1 after cancel and drops to 0 after confirm.
        assertEquals(1, list.getAdapter().getCount());
        row.findViewById(R.id.iv_audio_delete).performClick();
        app.click("bt_exit_determine");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void rerecordAndCancelDeleteTheFiles() throws Exception {
        app.click("iv_send_audio");
        app.click("bt_record_sound");
        app.waitFor(700);
        app.click("bt_record_sound");
        // Stopping after a pause writes the WAV. Re-record then deletes it, resets the time, hides
        // stop and makes play unclickable.
        app.click("bt_record_over");
        assertEquals(1, dir(MyKidConfig.AUDIO_FILES).length);
        app.click("bt_record_rerecord");
        assertEquals(0, dir(MyKidConfig.AUDIO_FILES).length);
        assertEquals("00:00", text("tv_record_time"));
        assertEquals(View.GONE, app.view("bt_record_over").getVisibility());
        assertFalse(app.view("bt_player_sound").isClickable());

        app.click("bt_record_sound");
        app.waitFor(700);
        // While recording, exactly one file exists under AUDIO_RECORD.
        assertEquals(1, dir(MyKidConfig.AUDIO_RECORD).length);
        Activity rec = app.current();
        rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // pauses, asks
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.record_cancel_hint), shadowOf(d).getMessage());
        assertEquals(View.VISIBLE, app.view("bt_record_over").getVisibility());
        // Confirming the cancel returns to the gift screen with both folders empty and
        // RESULT_CANCELED set on the recorder.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.follow();
        assertEquals("TSendGiftActivity", app.currentName());
        assertEquals(0, dir(MyKidConfig.AUDIO_RECORD).length + dir(MyKidConfig.AUDIO_FILES).length);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rec).getResultCode());
    }

    @Test
    public void countdownInTheLastThirtySecondsThenStopAtFiveMinutes() throws Exception {
        app.click("iv_send_audio");
        app.click("bt_record_sound");
        List<String> shown = new ArrayList<>();              // each new hint, tick by tick
        // Advances main-looper time 100 ms per step, up to 6000 steps (600 s), until the record
        // button stops being clickable, which marks the automatic stop.
        for (int i = 0; i < 6000 && app.view("bt_record_sound").isClickable(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String t = text("tv_record_hint");
            // Each distinct hint is kept once. The first must appear while the clock shows 04:30,
            // 30 s before the limit.
            if (app.view("tv_record_hint").getVisibility() == View.VISIBLE && !shown.contains(t)) {
                if (shown.isEmpty()) assertEquals("04:30", text("tv_record_time"));
                shown.add(t);
            }
        }
        // The 31 hints count down from 30 seconds to 0. At 05:00 recording stops by itself and
        // leaves one WAV.
        assertEquals(31, shown.size());
        assertEquals("您还可以录制30秒", shown.get(0));
        assertEquals("您还可以录制29秒", shown.get(1));
        assertEquals("您还可以录制0秒", shown.get(30));
        assertEquals("05:00", text("tv_record_time"));
        assertEquals(1, dir(MyKidConfig.AUDIO_FILES).length);   // stopped by itself
        Activity rec = app.current();
        app.click("bt_record_over");                          // one tap returns it
        // The returned length is 300 s, the five-minute limit.
        assertEquals(300, shadowOf(rec).getResultIntent().getIntExtra("AUDIOSECOND", 0));
    }

    @Test
    public void speechFillsTitleOrContent() throws Exception {
        app.click("iv_gift_title");
        assertEquals("CFlyVoiceActivity", app.currentName());
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A no-match error shows the retry hint. After speak is tapped, results from the same
        // recognizer fill the title.
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("未能识别，请重试", text("tv_flyvoice_hint"));
        app.click("bt_flyvoice_speak");
        shadowOf(r).triggerOnResults(said("春天的花"));
        app.follow();
        assertEquals("春天的花", text("et_gift_title"));

        app.type("et_gift_content", "今天");                 // the said text follows what is there
        app.click("iv_gift_content");
        // The content icon opens a new recognizer whose result is appended to the typed text,
        // leaving the title untouched.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said("去了公园"));
        app.follow();
        assertEquals("今天去了公园", text("et_gift_content"));
        assertEquals("春天的花", text("et_gift_title"));

        app.click("iv_gift_title");                          // cancel changes nothing
        app.click("bt_flyvoice_cancel");
        assertEquals("TSendGiftActivity", app.currentName());
        assertEquals("春天的花", text("et_gift_title"));
    }

    /**
     * Wraps one phrase as the RESULTS_RECOGNITION string list that a recognizer's results bundle
     * carries.
     */
    private static Bundle said(String s) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(s)));
        return b;
    }
}
