/*
 * Takes a new password entered twice, checks its length bounds and that both entries match, and
 * posts its hex MD5 digest to the auth server. On success the digest is stored on the logged-on
 * user held by the application. The user then goes to THomePageActivity if they have already
 * agreed to the convention, otherwise to TConventionActivity, and this screen closes. On failure
 * the submit button is re-enabled, a toast shows the message, and token-related status codes lead
 * to tokenInvalid.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.lanratra.android.common.IConfig;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.zuv.utility.DigestCoder;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.response.Result;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首次登录设置密码
 */
public class UserInitPassActivity extends UBaseActivity implements MyKidConfig {

    private static final Logger logger = LoggerFactory.getLogger(UserInitPassActivity.class);

    private MyKidApplication m_application;
    private SmartClient m_smartclient;

    private EditText et_initpass_newpass;
    private EditText et_initpass_repeat;
    private Button bt_initpass_submit;

    @Override
    public void prev(Bundle bundle) {
        super.prev(bundle);
        init(R.layout.activity_userinitpass);
        m_application = (MyKidApplication) getApplication();
        m_smartclient = new SmartClient(m_application);
    }

    @Override
    public void find() {
        et_initpass_newpass = (EditText) getView(R.id.et_initpass_newpass);
        et_initpass_repeat = (EditText) getView(R.id.et_initpass_repeat);
        bt_initpass_submit = (Button) getView(R.id.bt_initpass_submit);
    }

    @Override
    public void bind() {
        bt_initpass_submit.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
        // Only a title is set; no back title or icon is wired here, so the submit button is the
        // only control given a listener.
        setCenterTitle("设置密码");
    }

    @Override
    public void post() {
    }

    @Override
    public void destroy() {
    }

    private void proc_initpass() {
        String newpass1 = et_initpass_newpass.getText().toString();
        String newpass2 = et_initpass_repeat.getText().toString();
        // Minimum length, maximum length, then equality are checked in that order, and only the
        // first failure is reported.
        if (newpass1.length() < MIN_PASSWORD_LENGTH) {
            toast("请确认密码长度不小于" + MIN_PASSWORD_LENGTH + "位");
        } else if (newpass1.length() > MAX_PASSWORD_LENGTH) {
            toast("请确认密码长度不大于" + MAX_PASSWORD_LENGTH + "位");
        } else if (!newpass1.equals(newpass2)) {
            toast("两次输入密码不一致");
        } else {
            // Declared final so the success callback can store this same digest on the user.
            final String encpass = DigestCoder.getHexString(DigestCoder.Digest("MD5", newpass1));
            SmartParams params = new SmartParams();
            params.put("newpassword", encpass);
            String url = m_application.getAuthServerURL() + "/account/login/initPassword";
            // Disabled to block duplicate submissions while the request is in flight.
            bt_initpass_submit.setEnabled(false);
            m_smartclient.post(url, params, new SmartCallback<Result>() {
                @Override
                public void onSuccess(int statusCode, Result result) {
                    // With no logged-on user, nothing is stored and agree stays false, so the flow
                    // goes to TConventionActivity.
                    User user = m_application.getLogonUser();
                    boolean agree = false;
                    if (user != null) {
                        user.setUserEncpass(encpass);
                        m_application.setUser(user);
                        agree = user.isAgreeConvention();
                    }
                    toast("密码设置成功");
                    startActivity(new Intent(UserInitPassActivity.this,
                            agree ? THomePageActivity.class : TConventionActivity.class));
                    finish();
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    logger.error("init password failure : " + statusCode + "," + message);
                    bt_initpass_submit.setEnabled(true);
                    toast("密码设置失败:" + message);
                    if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID || statusCode == 4)
                        tokenInvalid();
                }
            }, Result.class);
        }
    }

    /**
     * Only the submit button uses this listener, so every click goes straight to proc_initpass.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            proc_initpass();
        }
    };
}
