/*
 * Drives the sign-in screen: it pre-fills the stored user's account, shows agreement and privacy
 * links whose URLs come from the auth server, and on a login tap either asks for consent or starts
 * a login. Consent is a boolean kept in private SharedPreferences. Until the flag is set, the
 * login button only opens the agreement dialog, and agreeing only stores the flag, so the user
 * must tap login again. A login is a chain of EventBus requests and main-thread replies: update
 * dispatch, then authorize (which yields a nonce), then logon. A failed step hides the progress
 * layer and toasts the server message, except that a background logon reply only hides progress.
 * The activity joins the bus in prev and leaves it in destroy, and a static flag with a handler
 * makes the user press back twice to exit.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.lanratra.android.common.IConfig;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.android.ui.ViewStack;
import cc.zuv.lang.StringUtils;
import cc.zuv.utility.DigestCoder;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.persist.LTagHandler;
import com.android.xbdedu.tongxinfamily.response.PrivacyResult;
import com.android.xbdedu.tongxinfamily.ui.view.MTextView;
import com.android.xbdedu.tongxinfamily.util.CustomDialog;
import com.android.xbdedu.tongxinfamily.util.StringUtil;
import com.lanratra.android.common.event.EventGeTuiClientIdReq;
import com.lanratra.android.common.event.EventUpdateDispatchReq;
import com.lanratra.android.common.event.EventUpdateDispatchRes;
import com.lanratra.android.common.event.EventUserAuthorizeReq;
import com.lanratra.android.common.event.EventUserAuthorizeRes;
import com.lanratra.android.common.event.EventUserLogonReq;
import com.lanratra.android.common.event.EventUserLogonRes;
import com.lanratra.android.common.event.EventUserLogoutReq;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 软件登录界面
 */
public class TUserLogonActivity extends UBaseActivity {

    // ----用户登录
    private MyKidApplication m_application;
    /**
     * HTTP client built on the application in prev; here it is used only for the privacy URL
     * request.
     */
    private SmartClient m_smartclient;

    /**
     * Logged-on user read once in prev; only its account is used, to pre-fill the account field in
     * rend, and it is checked for null there.
     */
    private User m_user;

    //协议、隐私
    private MTextView tv_logon_privacy;
    /**
     * Filled by the callback in getPrivacyUrl. The link listeners read these fields when clicked,
     * so a tap before the request returns passes a null url to ProfilePrivacyActivity.
     */
    private String privacyUrl, agreementUrl;
    Logger logger = LoggerFactory.getLogger(TUserLogonActivity.class);
    private CustomDialog dialog_protocol;
    private EditText et_logon_account;
    private EditText et_logon_password;
    private Button bt_logon_login;
    private TextView tv_logon_forget;

    /**
     * Private preferences file IConfig.SP_CONSENT, which holds the IS_TXFAMILY_CONSENT flag; the
     * editor is created once here and reused by the dialog's agree button.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;


    /**
     * super.prev runs first so the base class can remove the title and lock portrait before init
     * sets the content view. Registering on EventBus here is paired with unregister in destroy,
     * which is what delivers the onEventMainThread replies below.
     */
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_logon);

        m_application = (MyKidApplication) getApplication();
        m_user = m_application.getLogonUser();
        m_smartclient = new SmartClient(m_application);

        mSharedPreferences = this.getSharedPreferences(IConfig.SP_CONSENT, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        EventBus.getDefault().register(this);
    }

    @Override
    public void find() {
        et_logon_account = getView(R.id.et_logon_account);
        et_logon_password = getView(R.id.et_logon_password);
        bt_logon_login = (Button) getView(R.id.bt_logon_login);
        tv_logon_forget = (TextView) getView(R.id.tv_logon_forget);
        tv_logon_privacy = (MTextView) getView(R.id.tv_logon_privacy);
    }

    @Override
    public void bind() {
        bt_logon_login.setOnClickListener(onClickListener);
        tv_logon_forget.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
        // Sets the title, then fills the account field only when a previous user exists, so the
        // user types only the password.
        setCenterTitle(R.string.app_name);
        //设置username
        if (m_user != null) {
            String dftAccount = m_user.getUserAccount();
            et_logon_account.setText(dftAccount);
        }

        // Each LTagHandler maps a tag name inside privacyStr to a color, a text size and an
        // optional click listener, so the names must match the tags in the string. "text" has no
        // listener and is only styled.
        ArrayList<LTagHandler> tags = new ArrayList<>();
        tags.add(new LTagHandler("text", R.color.privacy_gray, R.dimen.privacy_text_size, null));

        // The protocol and privacy spans each open ProfilePrivacyActivity with their own title and
        // URL.
        tags.add(new LTagHandler("protocol", R.color.privacy_blue, R.dimen.privacy_text_size, new MTextView.OnLClickListener() {
            @Override
            public void onLClick() {
                Intent intent = new Intent(TUserLogonActivity.this, ProfilePrivacyActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", agreementUrl);
                startActivity(intent);
            }
        }));

        tags.add(new LTagHandler("privacy", R.color.privacy_blue, R.dimen.privacy_text_size, new MTextView.OnLClickListener() {
            @Override
            public void onLClick() {
                Intent intent = new Intent(TUserLogonActivity.this, ProfilePrivacyActivity.class);
                intent.putExtra("title", "权限与隐私政策");
                intent.putExtra("url", privacyUrl);
                startActivity(intent);
            }
        }));

        String privacyStr = "登录即表示您已阅读，并同意《<a><protocol>用户协议</protocol></a>》与《<a><privacy>权限与隐私政策</privacy></a>》";
        tv_logon_privacy.setMTextView(this, privacyStr, tags);
    }

    @Override
    public void post() {

    }

    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetches again only while either URL is null or empty. After a successful fetch, returning
     * from the privacy page sends no request, while a failed or empty fetch is retried on each
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (StringUtil.isNullOrEmpty(privacyUrl) || StringUtil.isNullOrEmpty(agreementUrl)) {
            getPrivacyUrl();
        }
    }

/**
     * 请求隐私协议地址
     */
    private void getPrivacyUrl() {
        // Sends a GET to getAuthServerURL() + /account/login/privacyurl with the app type and
        // ostype=android, and decodes the reply as PrivacyResult.
        SmartParams params = new SmartParams();
        params.put("apptype", m_application.getAppType());
        params.put("ostype", "android");
        logger.info(params.get("apptype"),params.get("ostype"));
        String url = m_application.getAuthServerURL() + "/account/login/privacyurl";

        m_smartclient.get(url, params, new SmartCallback<PrivacyResult>() {

            @Override
            public void onSuccess(int statusCode, PrivacyResult result) {
                // A success with no data leaves both URLs as they were, so onResume asks again
                // next time.
                if (result.getData() != null) {
                    privacyUrl = result.getData().getPrivacyUrl();
                    agreementUrl = result.getData().getAgreementUrl();
                    logger.info("privacyUrl=" + privacyUrl + ", agreementUrl=" + agreementUrl);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // Shows the failure message as a toast; the URLs stay empty and are requested
                // again on the next resume.
                toast("获取协议失败:" + message);
            }
        }, PrivacyResult.class);
    }

    /**
     * Builds and shows a consent dialog with the same tag scheme as rend but at text_size_18.
     * Because it cannot be cancelled by back or an outside touch, the user must choose one of its
     * two buttons.
     */
    private void procProtocol() {
        ArrayList<LTagHandler> tags = new ArrayList<>();
        tags.add(new LTagHandler("text", R.color.privacy_gray, R.dimen.text_size_18, null));

        tags.add(new LTagHandler("protocol", R.color.privacy_blue, R.dimen.text_size_18, new MTextView.OnLClickListener() {
            @Override
            public void onLClick() {
                Intent intent = new Intent(TUserLogonActivity.this, ProfilePrivacyActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", agreementUrl);
                startActivity(intent);

            }
        }));

        tags.add(new LTagHandler("privacy", R.color.privacy_blue, R.dimen.text_size_18, new MTextView.OnLClickListener() {
            @Override
            public void onLClick() {
                Intent intent = new Intent(TUserLogonActivity.this, ProfilePrivacyActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", privacyUrl);
                startActivity(intent);
            }
        }));
        String privacyStr = "欢迎使用童心家园APP!<br>我们非常重视您的个人信息和隐私保护，为了更好保障您的权益，请您认真阅读《<a><protocol>用户协议</protocol></a>》与《<a><privacy>隐私政策</privacy></a>》的全部内容。<br>您点击\"同意\"，则表示您充分理解并同意以上协议内容。";


        dialog_protocol = new CustomDialog(this, R.style.cDialog);
        dialog_protocol.setContentView(R.layout.dialog_protocol);

        MTextView tv_version_msg = (MTextView) dialog_protocol.findViewById(R.id.tv_version_msg);
        Button bt_version_cancel = (Button) dialog_protocol.findViewById(R.id.bt_version_cancel);
        Button bt_version_updata = (Button) dialog_protocol.findViewById(R.id.bt_version_updata);

        dialog_protocol.setCancelable(false);
        dialog_protocol.setCanceledOnTouchOutside(false);

        tv_version_msg.setMTextView(this, privacyStr, tags);

        // Declining only closes the dialog; the flag stays false, so the next login tap shows the
        // dialog again.
        bt_version_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_protocol.dismiss();
            }
        });

        // Agreeing stores the flag with commit, which writes it before returning, so the next
        // login tap reads true and calls proc_userlogon. Agreeing does not start the login itself.
        bt_version_updata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_protocol.dismiss();
                mEditor.putBoolean(IConfig.IS_TXFAMILY_CONSENT, true);
                mEditor.commit();
            }
        });

        dialog_protocol.show();
    }

    /**
     * 登录
     */
    private void proc_userlogon() {
        // The account is checked first, so if both fields are empty only the account toast shows.
        // When both are filled, the blocking progress layer is shown and the chain starts with
        // EventUpdateDispatchReq.
        String account = et_logon_account.getText().toString();
        String password = et_logon_password.getText().toString();

        if (StringUtils.IsEmpty(account)) {
            Toast.makeText(getApplicationContext(), "账号不能为空", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.IsEmpty(password)) {
            Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            showProgress(true);
            //md5加密
            password = DigestCoder.getHexString(DigestCoder.Digest("MD5", password));
            // Only the hex string of the password's MD5 digest is posted, never the typed text.
            // The replies carry it back as encpass for the later steps.
            EventBus.getDefault().post(new EventUpdateDispatchReq(account, password, m_application.getUserType()));
        }
    }

    /**
     * 忘记密码
     */
    private void proc_forgetpass() {
        Intent intent = new Intent(TUserLogonActivity.this, UserFindPassActivity.class);
        startActivity(intent);
    }

    /**
     * 版本升级事件返回
     *
     * @param res
     */
    public void onEventMainThread(EventUpdateDispatchRes res) {
        // Reply to the first step. On success, the account, encpass and the background and
        // simulate flags are forwarded unchanged into the authorize request; any other code ends
        // the attempt.
        int code = res.getResultCode();
        String msg = res.getResultMsg();
        String account = res.getAccount();
        String encpass = res.getEncpass();
        boolean background = res.isBackground();
        boolean simulate = res.isSimulate();
        logger.info("res : " + code);

        if (code == MyKidConfig.STATUS_SUCCESS) {
            EventBus.getDefault().post(new EventUserAuthorizeReq(account, encpass, background, simulate, m_application.getUserType()));
        } else {
            showProgress(false);
            Toast.makeText(getApplicationContext(), "登录失败:" + msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 登录授权事件返回
     *
     * @param res
     */
    public void onEventMainThread(EventUserAuthorizeRes res) {
        // Reply to the second step. The nonce issued by the authorization is passed into the logon
        // request together with the client id from getGeTuiClientId() and the user type.
        int code = res.getResultCode();
        String msg = res.getResultMsg();
        String account = res.getAccount();
        String encpass = res.getEncpass();
        String nonce = res.getNonce();
        boolean background = res.isBackground();
        boolean simulate = res.isSimulate();
        logger.info("res : " + code);

        if(code == MyKidConfig.STATUS_SUCCESS){
            EventBus.getDefault().post(new EventUserLogonReq(nonce, account, encpass, background, simulate, m_application.getGeTuiClientId(), m_application.getUserType()));
        }else{
            showProgress(false);
            Toast.makeText(getApplicationContext(), "登录失败:" + msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 登录事件返回
     *
     * @param res
     */
    public void onEventMainThread(EventUserLogonRes res) {
        // Reply to the final step. The progress layer is hidden whatever the result, and a
        // background reply stops there, with no navigation and no toast.
        int code = res.getResultCode();
        String msg = res.getResultMsg();
        boolean background = res.isBackground();
        logger.info("res : " + code);

        showProgress(false);

        if (!background) {
            if (code == MyKidConfig.STATUS_SUCCESS) {
                // Re-reports the client id when either the token or the client id differs from the
                // last reported pair. For example, an unchanged token with a new client id still
                // posts EventGeTuiClientIdReq.
                if (!m_application.getReportedToken().equals(m_application.getToken()) ||
                        !m_application.getReportedClientid().equals(m_application.getGeTuiClientId())) {
                    EventBus.getDefault().post(new EventGeTuiClientIdReq(m_application.getGeTuiClientId()));
                }

                // The next screen depends on whether the logged-on user has agreed to the
                // convention. NO_HISTORY keeps that screen out of the back stack once it is left,
                // and finish removes the login screen. With no logged-on user, the screen stays
                // open with progress hidden.
                User mUser = mapp.getLogonUser();
                if(mUser != null){
                    Class c = mUser.isAgreeConvention() ? THomePageActivity.class : TConventionActivity.class;
                    Intent intent = new Intent(TUserLogonActivity.this, c);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    finish();
                }
            }else {
                showProgress(false);
                Toast.makeText(getApplicationContext(), "登录失败:" + msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static, so it is shared by all instances. It stays true for 2000 ms after the first back
     * press, until the delayed message to mHandler clears it.
     */
    static boolean isExit = false;
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * The first back press sets isExit and schedules its reset 2000 ms later. A second press
     * within that window posts EventUserLogoutReq(false), finishes and calls
     * ViewStack.closeApplication. The method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isExit) {
                isExit = true;
                Toast.makeText(this, "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessageDelayed(0, 2000);

            } else {
                EventBus.getDefault().post(new EventUserLogoutReq(false));
                finish();
                ViewStack.closeApplication();
            }
        }
        return false;
    }

    /**
     * Login taps depend on the stored consent flag: if it is missing or false, procProtocol runs
     * instead of the login.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_logon_login:
                    if (mSharedPreferences.getBoolean(IConfig.IS_TXFAMILY_CONSENT, false)) {
                        proc_userlogon();
                    } else {
                        procProtocol();
                    }
                    break;

                // Forgot-password opens UserFindPassActivity without checking the consent flag.
                case R.id.tv_logon_forget:
                    proc_forgetpass();
                    break;

                default:
                    break;
            }
        }
    };
}
