/*
 * Resets a forgotten password using a mobile number, an SMS code and a new password entered twice.
 * The code button checks the number, disables itself and posts it to the auth server. On success a
 * countdown of SMS_RESEND_INTERVAL seconds labels the button until it is re-enabled; on failure it
 * is re-enabled at once. Submit checks the number, the code length, the password length bounds and
 * that both entries match, then posts the number, the code and the hex MD5 digest of the new
 * password. The screen closes on success, and the countdown timer is kept in a field so destroy
 * can cancel it.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.zuv.utility.DigestCoder;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.lanratra.android.common.response.Result;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 忘记密码: 短信验证码 + 新密码
 */
public class UserFindPassActivity extends UBaseActivity implements MyKidConfig {

    private static final Logger logger = LoggerFactory.getLogger(UserFindPassActivity.class);

    private MyKidApplication m_application;
    private SmartClient m_smartclient;

    private EditText et_findpass_mobile;
    private EditText et_findpass_smscode;
    private EditText et_findpass_newpass;
    private EditText et_findpass_repeat;
    private Button bt_findpass_smscode;
    private Button bt_findpass_submit;

    /**
     * Set only after a successful code request; cancelled in destroy so its callbacks stop
     * updating the button once the screen is gone.
     */
    private CountDownTimer m_timer;

    @Override
    public void prev(Bundle bundle) {
        super.prev(bundle);
        init(R.layout.activity_userfindpass);
        m_application = (MyKidApplication) getApplication();
        m_smartclient = new SmartClient(m_application);
    }

    @Override
    public void find() {
        et_findpass_mobile = (EditText) getView(R.id.et_findpass_mobile);
        et_findpass_smscode = (EditText) getView(R.id.et_findpass_smscode);
        et_findpass_newpass = (EditText) getView(R.id.et_findpass_newpass);
        et_findpass_repeat = (EditText) getView(R.id.et_findpass_repeat);
        bt_findpass_smscode = (Button) getView(R.id.bt_findpass_smscode);
        bt_findpass_submit = (Button) getView(R.id.bt_findpass_submit);
    }

    @Override
    public void bind() {
        bt_findpass_smscode.setOnClickListener(onClickListener);
        bt_findpass_submit.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
        setCenterTitle("找回密码");
        setLeftTitle(getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);
    }

    @Override
    public void post() {
    }

    @Override
    public void destroy() {
        if (m_timer != null)
            m_timer.cancel();
    }

    /**
     * Returns the trimmed number when its length is within MIN_MOBILE_LENGTH..MAX_MOBILE_LENGTH
     * inclusive, otherwise shows a toast and returns null, and callers stop on null; only the
     * length is checked, not the characters.
     */
    private String getMobile() {
        String mobile = et_findpass_mobile.getText().toString().trim();
        if (mobile.length() < MIN_MOBILE_LENGTH || mobile.length() > MAX_MOBILE_LENGTH) {
            toast("请输入正确的手机号码");
            return null;
        }
        return mobile;
    }

    /**
     * 获取短信验证码
     */
    private void proc_smscode() {
        String mobile = getMobile();
        if (mobile == null)
            return;
        // Disabled before the request so repeated taps cannot send several codes while one is in
        // flight.
        bt_findpass_smscode.setEnabled(false);
        SmartParams params = new SmartParams();
        params.put("mobile", mobile);
        String url = m_application.getAuthServerURL() + "/account/login/smscode";
        m_smartclient.post(url, params, new SmartCallback<Result>() {
            @Override
            public void onSuccess(int statusCode, Result result) {
                toast("验证码已发送");
                // With a one-second interval, onTick receives the remaining milliseconds, and
                // integer division turns, for example, 59400 ms into a label of 59.
                m_timer = new CountDownTimer(SMS_RESEND_INTERVAL * 1000L, 1000) {
                    @Override
                    public void onTick(long left) {
                        bt_findpass_smscode.setText((left / 1000) + "秒后重发");
                    }

                    @Override
                    public void onFinish() {
                        // When the countdown ends, the label is restored and a new code can be
                        // requested.
                        bt_findpass_smscode.setText("获取验证码");
                        bt_findpass_smscode.setEnabled(true);
                    }
                }.start();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                logger.error("smscode failure : " + statusCode + "," + message);
                // A failed request re-enables the button immediately, with no countdown.
                bt_findpass_smscode.setEnabled(true);
                toast("验证码发送失败:" + message);
            }
        }, Result.class);
    }

    /**
     * 重置密码
     */
    private void proc_findpass() {
        String mobile = getMobile();
        if (mobile == null)
            return;
        String smscode = et_findpass_smscode.getText().toString().trim();
        // The passwords are not trimmed, so leading or trailing spaces count toward the length and
        // must match in both fields.
        String newpass1 = et_findpass_newpass.getText().toString();
        String newpass2 = et_findpass_repeat.getText().toString();
        // The checks run in order and only the first failure is reported; the request is sent only
        // when all of them pass.
        if (smscode.length() < MIN_SMSCODE_LENGTH || smscode.length() > MAX_SMSCODE_LENGTH) {
            toast("请输入正确的验证码");
        } else if (newpass1.length() < MIN_PASSWORD_LENGTH) {
            toast("请确认密码长度不小于" + MIN_PASSWORD_LENGTH + "位");
        } else if (newpass1.length() > MAX_PASSWORD_LENGTH) {
            toast("请确认密码长度不大于" + MAX_PASSWORD_LENGTH + "位");
        } else if (!newpass1.equals(newpass2)) {
            toast("两次输入密码不一致");
        } else {
            SmartParams params = new SmartParams();
            params.put("mobile", mobile);
            params.put("smscode", smscode);
            // The server receives the hex-encoded MD5 digest of the new password rather than the
            // typed text.
            params.put("newpassword", DigestCoder.getHexString(DigestCoder.Digest("MD5", newpass1)));
            String url = m_application.getAuthServerURL() + "/account/login/findPassword";
            // Disabled only after validation passes; a failure re-enables it, while success closes
            // the screen.
            bt_findpass_submit.setEnabled(false);
            m_smartclient.post(url, params, new SmartCallback<Result>() {
                @Override
                public void onSuccess(int statusCode, Result result) {
                    toast("密码重置成功");
                    finish();
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    logger.error("find password failure : " + statusCode + "," + message);
                    bt_findpass_submit.setEnabled(true);
                    toast("密码重置失败:" + message);
                }
            }, Result.class);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_findpass_smscode:
                    proc_smscode();
                    break;
                case R.id.bt_findpass_submit:
                    proc_findpass();
                    break;
                // The back title text closes the screen; a click from any view whose id is not
                // listed in these cases is ignored.
                case R.id.main_title_bar_left_txt:
                    finish();
                    break;
            }
        }
    };
}
