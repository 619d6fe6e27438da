/*
 * Lets the logged-in user change their password using three fields: current, new and repeated. A
 * shared text watcher makes the confirm button clickable only while all three fields are
 * non-empty, and it sets a flag that the click handler requires. On a click the inputs are checked
 * in a fixed order, and the MD5 hex of the current password must equal the user's stored
 * userEncpass. The MD5 hex of the old and new passwords is then posted to the auth server. On
 * success the local user's userEncpass is replaced with the new hash and the screen finishes.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.lanratra.android.common.IConfig;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.zuv.utility.DigestCoder;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.util.UIProgressUtil;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.response.Result;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修改密码
 */
public class ProfilePasswordSetupActivity extends UBaseActivity implements MyKidConfig {

    private static final Logger logger = LoggerFactory.getLogger(ProfilePasswordSetupActivity.class);

    /**
     * Holds the activity so the network callbacks and the click listener can show toasts and
     * progress.
     */
    private Context context = this;

    /**
     * Starts false and is set true by the first text edit; it is never reset. Until it is set, a
     * click on confirm does nothing.
     */
    private boolean state = false;                                   //监听状态，保证必须输入修改内容之后在进行保存

    private MyKidApplication m_application;

    private EditText et_nowpassword_changepassword;                 //当前密码
    private EditText et_newpassword_changepassword;                 //新密码
    private EditText et_repeatinput_changepassword;                 //重复输入

    private Button bt_determine_changepassword;                     //确定修改

    private SmartClient m_smartclient;                              //网络请求

    @Override
    public void prev(Bundle bundle) {
        super.prev(bundle);
        this.init(R.layout.activity_changepassword);

        m_application = (MyKidApplication) this.getApplication();
        // One client per activity, built from the application, and used by changePassword.
        m_smartclient = new SmartClient(m_application);

        this.setCenterTitle(R.string.profile_change_password);
        this.setLeftImage(R.mipmap.ic_main_title_back);
        // The back title shares the click listener, which finishes the screen when
        // main_title_bar_left_txt is clicked.
        this.setLeftTitle(this.getString(R.string.label_action_mainbar_back), listener);
    }

    @Override
    public void find() {
        et_nowpassword_changepassword = (EditText) this.findViewById(R.id.et_nowpassword_changepassword);
        et_newpassword_changepassword = (EditText) this.findViewById(R.id.et_newpassword_changepassword);
        et_repeatinput_changepassword = (EditText) this.findViewById(R.id.et_repeatinput_changepassword);
        bt_determine_changepassword = (Button) this.findViewById(R.id.bt_determine_changepassword);
    }

    @Override
    public void bind() {
        // 绑定修改稿文本状态监听
        CPTextWatcher cpTextWatcher = new CPTextWatcher();
        // One watcher instance is shared by the fields, so an edit to any of them re-checks all
        // three.
        et_nowpassword_changepassword.addTextChangedListener(cpTextWatcher);
        et_repeatinput_changepassword.addTextChangedListener(cpTextWatcher);
        et_newpassword_changepassword.addTextChangedListener(cpTextWatcher);
        et_repeatinput_changepassword.addTextChangedListener(cpTextWatcher);
        bt_determine_changepassword.setOnClickListener(listener);
    }


    /**
     * 修改密码
     */
    private void changePassword(String oldpass, final String newpass) {

        SmartParams params = new SmartParams();
        // Both password values arrive here already MD5 hex-encoded by the click handler, never as
        // plain text.
        params.put("username", m_application.getUserAccount());
        params.put("oldpassword", oldpass);
        params.put("newpassword", newpass);

        String url = m_application.getAuthServerURL() + "/account/login/updatePassword";

        m_smartclient.post(url, params, new SmartCallback<Result>() {
            @Override
            public void onSuccess(int statusCode, Result response) {
                // The progress shown in the click handler is cancelled in both callbacks, so it
                // never stays up after the request ends.
                UIProgressUtil.cancelProgress();
                User user = m_application.getLogonUser();

                // Storing the new hash keeps the next local check of the old password consistent
                // with the server, without logging in again.
                user.setUserEncpass(newpass);
                m_application.setUser(user);

                Toast.makeText(context, "密码修改成功", Toast.LENGTH_LONG).show();
                ProfilePasswordSetupActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                UIProgressUtil.cancelProgress();
                logger.error("User change password failure : " + statusCode + "," + message);
                Toast.makeText(context, "密码修改失败", Toast.LENGTH_LONG).show();
                // The token-invalid constant and the literal code 4 both go to tokenInvalid, after
                // the failure toast.
                if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID || statusCode == 4) {
                    tokenInvalid();
                }
            }
        }, Result.class);
    }

    @Override
    public void rend() {

    }

    @Override
    public void post() {

    }

    @Override
    public void destroy() {

    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_determine_changepassword:
                    if (state) {
                        String oldpass = et_nowpassword_changepassword.getText().toString();
                        String newpass1 = et_newpassword_changepassword.getText().toString();
                        String newpass2 = et_repeatinput_changepassword.getText().toString();

                        // The typed old password is hashed the same way as the stored userEncpass,
                        // so the two hex strings can be compared with equals.
                        String myoldpass = DigestCoder
                                .getHexString(DigestCoder.Digest("MD5", oldpass));

                        User user = m_application.getLogonUser();
                        // With no logged-in user, the click silently does nothing.
                        if (user != null) {
                            String userEncpass = user.getUserEncpass();

                            // 输入新密码1
                            if (newpass1.length() >= MIN_PASSWORD_LENGTH
                                    && newpass2.length() >= MIN_PASSWORD_LENGTH) {
                                if (newpass1.length() <= MAX_PASSWORD_LENGTH
                                        && newpass2.length() <= MAX_PASSWORD_LENGTH) {
                                    if (newpass1.equals(newpass2)) {
                                        if (myoldpass.equals(userEncpass)) {
                                            // Progress is shown before the asynchronous request
                                            // and cancelled in its onSuccess or onFailure.
                                            UIProgressUtil.showProgress(context);
                                            String mynewpass = DigestCoder
                                                    .getHexString(DigestCoder.Digest(
                                                            "MD5", newpass1));
                                            changePassword(myoldpass, mynewpass);
                                        } else {
                                            Toast.makeText(
                                                    context,
                                                    "原有密码错误",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "两次输入密码不一致",
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(context,
                                            "请确认密码长度不大于16位",
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context,
                                        "请确认密码长度不小于6位",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case R.id.main_title_bar_left_txt:
                    finish();
                    break;
            }
        }
    };

    /**
     * 监听输入框状态
     */
    private void listeningInputState() {
        // Decides both clickability and background: the normal selector only when none of the
        // three fields is empty, and the disabled one otherwise.
        if (!TextUtils.isEmpty(et_nowpassword_changepassword.getText())
                && !TextUtils.isEmpty(et_newpassword_changepassword.getText())
                && !TextUtils
                .isEmpty(et_repeatinput_changepassword.getText())) {
            bt_determine_changepassword.setClickable(true);
            bt_determine_changepassword.setBackgroundResource(R.drawable.selector_button_bg_normal);
        } else {
            bt_determine_changepassword.setClickable(false);
            bt_determine_changepassword.setBackgroundResource(R.drawable.selector_button_bg_disabled);
        }
    }

    /**
     * beforeTextChanged makes the button unclickable during each edit, and afterTextChanged sets
     * state and re-runs listeningInputState. The net effect is that the button ends up clickable
     * only if all three fields hold text.
     */
    class CPTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            bt_determine_changepassword.setClickable(false);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            state = true;
            listeningInputState();

        }
    }
}
