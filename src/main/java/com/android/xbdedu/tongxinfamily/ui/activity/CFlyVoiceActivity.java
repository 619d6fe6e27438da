/*
 * Screen docked at the bottom that turns speech into text with Android's SpeechRecognizer. The
 * caller passes earlier text in the content extra and an id in taskid. Listening starts as soon as
 * setup runs, partial results show in the hint, and the first final result is appended to content
 * and posted as EventSpeechVoice with the taskid before the activity closes. Errors re-enable the
 * speak button for another try. startListening needs the views from find and the recognizer from
 * rend.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.R;
import com.lanratra.android.common.event.EventSpeechVoice;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 语音转文字: 识别结果接在原有内容后面, 以 EventSpeechVoice(taskid, 内容) 返回
 */
public class CFlyVoiceActivity extends UViewRenderActivity {

    private static final Logger logger = LoggerFactory.getLogger(CFlyVoiceActivity.class);

    private TextView tv_flyvoice_hint;
    private Button bt_flyvoice_speak;
    private Button bt_flyvoice_cancel;

    private SpeechRecognizer m_recognizer;
    private String content = "";
    private String taskid = "";

    @Override
    public void prev(Bundle bundle) {
        // The title must be removed before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_cflyvoice);
        String extra = getIntent().getStringExtra("content");
        // A missing content extra becomes empty, so appending the result never produces the text
        // null.
        content = extra != null ? extra : "";
        // taskid is only echoed back in the result event, so a missing extra is passed on as null.
        taskid = getIntent().getStringExtra("taskid");
    }

    @Override
    public void find() {
        tv_flyvoice_hint = (TextView) findViewById(R.id.tv_flyvoice_hint);
        bt_flyvoice_speak = (Button) findViewById(R.id.bt_flyvoice_speak);
        bt_flyvoice_cancel = (Button) findViewById(R.id.bt_flyvoice_cancel);
    }

    @Override
    public void bind() {
        bt_flyvoice_speak.setOnClickListener(onClickListener);
        bt_flyvoice_cancel.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
        // The recognizer is created once and reused for every retry.
        m_recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        m_recognizer.setRecognitionListener(recognitionListener);
    }

    @Override
    public void post() {
        startListening();
    }

    @Override
    public void destroy() {
        // m_recognizer is created in rend, which must have run before this.
        m_recognizer.destroy();
    }

    private void startListening() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Locale.CHINA renders as zh_CN, and that string is what the language extra receives.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINA.toString());
        // Partial results drive the live preview in onPartialResults.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Speak stays disabled while listening and is re-enabled only in onError, so a second
        // listen cannot start over a running one; after a success the activity finishes instead.
        bt_flyvoice_speak.setEnabled(false);
        tv_flyvoice_hint.setText("请说话…");
        m_recognizer.startListening(intent);
    }

    private RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // Once the user stops talking, the hint changes from the live text to a processing
            // message.
            tv_flyvoice_hint.setText("识别中…");
        }

        @Override
        public void onError(int error) {
            logger.error("speech error : " + error);
            tv_flyvoice_hint.setText("未能识别，请重试");
            // Re-enabling speak is the only way to retry; the activity stays open.
            bt_flyvoice_speak.setEnabled(true);
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts == null || texts.isEmpty()) {
                // An empty result list takes the same path as a no-match error, so the user sees
                // the retry hint.
                onError(SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            // Only the top-ranked candidate is used; for example, content "Hello " plus recognised
            // "world" posts "Hello world".
            EventBus.getDefault().post(new EventSpeechVoice(taskid, content + texts.get(0)));
            finish();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> texts = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Partial text only updates the hint and is never appended to content.
            if (texts != null && !texts.isEmpty())
                tv_flyvoice_hint.setText(texts.get(0));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_flyvoice_speak:
                    startListening();
                    break;
                case R.id.bt_flyvoice_cancel:
                    // Cancel finishes without posting, so the caller receives no event.
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        // The window is pinned to the bottom-left and stretched to full width with content height,
        // so the screen shows as a bottom panel.
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindowManager().updateViewLayout(view, lp);
    }
}
