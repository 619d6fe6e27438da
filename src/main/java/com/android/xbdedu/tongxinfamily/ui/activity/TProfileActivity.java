/*
 * Shows the signed-in user's profile screen, with avatar and name, gift and praise counts, links
 * to gift share pages and policy pages, password and exit screens, and a push-notification switch.
 * The setup hooks inherited from the base activity build shared state (application, HTTP client,
 * image options, logged-on user), look up views, attach one shared click listener, draw the title
 * and user info, and then fetch the switch state. Each resume re-fetches the gift URLs, the user
 * summary and any policy URL still missing. The callbacks write into fields that the click
 * listener reads later. An avatar change opens another screen tagged with a fresh id; the result
 * returns as an EventBus upload event, matched on that id, before the new logo path is posted to
 * the server.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.lanratra.android.common.IConfig;
import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.persist.TUser;
import com.android.xbdedu.tongxinfamily.response.GiftUrlResult;
import com.android.xbdedu.tongxinfamily.response.GiftUserInfoResult;
import com.android.xbdedu.tongxinfamily.response.NotifyManageStatusResult;
import com.android.xbdedu.tongxinfamily.response.PrivacyResult;
import com.android.xbdedu.tongxinfamily.ui.view.MImageView;
import com.android.xbdedu.tongxinfamily.util.StringUtil;
import com.google.gson.Gson;
import com.lanratra.android.common.EventIdRender;
import com.lanratra.android.common.event.EventUploadFileRes;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.response.Result;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 个人设置主界面
 */
public class TProfileActivity extends UBaseActivity {

    Logger logger = LoggerFactory.getLogger(TProfileActivity.class);

    private MyKidApplication m_application;
    private SmartClient m_smartclient;
    private ImageLoader imageLoader;
    /**
     * Built in prev(). Every avatar load uses it, so a loading, empty-URI or failed image all show
     * the default logo, and loaded images are cached in memory and on disk.
     */
    private DisplayImageOptions options;

    // 申请写权限
    private final static String[] perm_write = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * These view fields are filled by find(), and bind() and the request callbacks dereference
     * them, so find() must have run before any of those.
     */
    private MImageView mv_profile_user;
    private TextView tv_profile_name, tv_profile_gift, tv_profile_praise;
    private TextView tv_profile_mygift, tv_profile_send, tv_profile_get;
    private RelativeLayout rl_profile_mygift, rl_profile_send, rl_profile_get;
    private RelativeLayout rl_profile_chgpad;
    private RelativeLayout rl_profile_avatar;
    private RelativeLayout rl_profile_convention;
    private RelativeLayout rl_profile_protocol;
    private RelativeLayout rl_profile_privacy;
    private RelativeLayout rl_profile_aboutus;
    private RelativeLayout rl_profile_quit;
    private ImageView iv_setting_notifymanage;

    /**
     * Logged-on user taken from the application. It is re-read at the start of getGiftUrl and
     * getUserInfoAndCount, so it can be null before login. sendHeadPortrait runs only after the
     * event handler has checked it is non-null.
     */
    private User m_user = null;
    /**
     * Holds the id of the latest avatar change request, set when the change screen opens. Upload
     * events carrying any other id are ignored. It stays empty until the first tap.
     */
    private String mylogoid = "";
    /**
     * The three share URLs are filled by getGiftUrl. While one is still empty, a tap on its row
     * does nothing.
     */
    private String gift_user = "";//用户礼物分享地址
    private String gift_send = "";//赠送礼物分享页面
    private String gift_recv = "";//收到礼物分享地址

    //消息管理
    private boolean isOpen = false;
    // 申请相关权限
    private String[] main_perms = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Used from API level 29 up. It is main_perms without WRITE_EXTERNAL_STORAGE.
     */
    private String[] main_perms_Q = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Registers with EventBus here and unregisters in destroy(), so the two must stay paired, or
     * the bus keeps delivering upload events to a finished activity. m_user is loaded here so that
     * rend() can draw it before any request returns.
     */
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_profile);
        EventBus.getDefault().register(this);
        m_application = (MyKidApplication) getApplication();
        m_smartclient = new SmartClient(m_application);
        m_user = m_application.getLogonUser();
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_userlogo_default) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.icon_userlogo_default) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.icon_userlogo_default) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .build();
    }

    @Override
    public void find() {
        mv_profile_user = (MImageView) getView(R.id.mv_profile_user);
        tv_profile_name = (TextView) getView(R.id.tv_profile_name);
        tv_profile_gift = (TextView) getView(R.id.tv_profile_gift);
        tv_profile_praise = (TextView) getView(R.id.tv_profile_praise);
        tv_profile_mygift = (TextView) getView(R.id.tv_profile_mygift);
        tv_profile_send = (TextView) getView(R.id.tv_profile_send);
        tv_profile_get = (TextView) getView(R.id.tv_profile_get);
        rl_profile_mygift = (RelativeLayout) getView(R.id.rl_profile_mygift);
        rl_profile_send = (RelativeLayout) getView(R.id.rl_profile_send);
        rl_profile_get = (RelativeLayout) getView(R.id.rl_profile_get);
        rl_profile_chgpad = (RelativeLayout) getView(R.id.rl_profile_chgpad);
        rl_profile_avatar = (RelativeLayout) getView(R.id.rl_profile_avatar);
        rl_profile_convention = (RelativeLayout) getView(R.id.rl_profile_convention);
        rl_profile_protocol = (RelativeLayout) getView(R.id.rl_profile_protocol);
        rl_profile_privacy = (RelativeLayout) getView(R.id.rl_profile_privacy);
        rl_profile_aboutus = (RelativeLayout) getView(R.id.rl_profile_aboutus);
        rl_profile_quit = (RelativeLayout) getView(R.id.rl_profile_quit);
        //消息通知管理开关
        iv_setting_notifymanage = (ImageView) getView(R.id.iv_setting_notifymanage);
    }

    /**
     * Attaches the one shared listener to every tappable view. rend() also gives it to the title
     * bar's back text and image, and onClick tells the views apart by id.
     */
    @Override
    public void bind() {
        mv_profile_user.setOnClickListener(onClickListener);
        rl_profile_mygift.setOnClickListener(onClickListener);
        rl_profile_send.setOnClickListener(onClickListener);
        rl_profile_get.setOnClickListener(onClickListener);

        rl_profile_chgpad.setOnClickListener(onClickListener);
        rl_profile_avatar.setOnClickListener(onClickListener);
        rl_profile_convention.setOnClickListener(onClickListener);
        rl_profile_protocol.setOnClickListener(onClickListener);
        rl_profile_privacy.setOnClickListener(onClickListener);
        rl_profile_aboutus.setOnClickListener(onClickListener);
        rl_profile_quit.setOnClickListener(onClickListener);
        iv_setting_notifymanage.setOnClickListener(onClickListener);
    }

    /**
     * Draws the avatar and name from the user loaded in prev(). The counts and share URLs are
     * filled only when the requests started in onResume answer.
     */
    @Override
    public void rend() {
        setCenterTitle(R.string.public_profile);
        setLeftTitle(getResources().getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);
        showUserInfo();
    }

    /**
     * Asks for the notification switch state once per setup. Unlike the gift and summary requests,
     * it is not repeated on resume.
     */
    @Override
    public void post() {
        getNotifyManageStatus();
    }

    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 显示用户信息
     */
    private void showUserInfo() {
        String avatar = "";
        if (m_user != null && StringUtils.NotEmpty(m_user.getUserLogoURL()))
            avatar = mapp.getFileURL(m_user.getUserLogoURL(), 1);
        else
            avatar = "drawable://" + R.mipmap.icon_userlogo_default;
        imageLoader.displayImage(avatar, mv_profile_user, options);
        tv_profile_name.setText(m_user != null && StringUtils.NotEmpty(m_user.getUserRealName()) ?
                m_user.getUserRealName() : "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The policy URLs are fetched only while at least one of them is null or empty. An answer
        // that fills just one of them therefore triggers another fetch on the next resume.
        if (StringUtil.isNullOrEmpty(privacyUrl) || StringUtil.isNullOrEmpty(agreementUrl)) {
            getPrivacyUrl();
        }

        // Runs on every return to the screen, so the counts and URLs refresh after the user comes
        // back from the gift pages or the avatar screen.
        getGiftUrl();

        getUserInfoAndCount();

    }

    /**
     * Passed as-is to ProfilePrivacyActivity. They stay null until getPrivacyUrl succeeds, and the
     * click handlers send them along even when null.
     */
    private String privacyUrl, agreementUrl;//隐私政策连接,用户协议

    /**
     * 获取隐私政策连接
     */
    private void getPrivacyUrl() {
        // The query carries app type and OS type. On success both URLs are overwritten only when
        // data is present, so a response without data keeps the old values. A failure shows a
        // toast with the server message.
        SmartParams params = new SmartParams();
        params.put("apptype", m_application.getAppType());
        params.put("ostype", "android");
        logger.info(params.get("apptype"), params.get("ostype"));
        String url = m_application.getAuthServerURL() + "/account/login/privacyurl";
        m_smartclient.get(url, params, new SmartCallback<PrivacyResult>() {
            @Override
            public void onSuccess(int statusCode, PrivacyResult result) {

                if (result.getData() != null) {
                    privacyUrl = result.getData().getPrivacyUrl();
                    agreementUrl = result.getData().getAgreementUrl();
                    logger.info("privacyUrl=" + privacyUrl + ", agreementUrl=" + agreementUrl);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                toast("获取协议失败:" + message);
            }
        }, PrivacyResult.class);
    }

    /**
     * 获取用户信息和数目
     */
    private void getUserInfoAndCount() {
        // Re-reads the logged-on user and sends the request only when there is a user and a
        // positive last school id, because the school id is a path segment of the summary URL.
        // Otherwise nothing is sent and the labels keep their text.
        m_user = m_application.getLogonUser();
        if (m_user != null) {
            long schoolId = m_user.getLastSchoolId();
            if (schoolId > 0) {
                String url = m_application.getApisServerURL() + "/txjy/" + schoolId + "/presents/summary";
                SmartParams params = new SmartParams();
                m_smartclient.get(url, params, new SmartCallback<GiftUserInfoResult>() {
                    @Override
                    public void onSuccess(int statusCode, GiftUserInfoResult result) {
                        if (result != null && result.getData() != null) {
                            // The whole data object is saved as JSON in shared preferences before
                            // its fields are read, so the stored copy matches what the screen
                            // shows.
                            String jsonStr = new Gson().toJson(result.getData());
                            m_application.saveUserInfoToSharePref(jsonStr);
                            GiftUserInfoResult.Data data = result.getData();
                            TUser user = data.getUser();
                            // Copies the server's real name and head file into the in-memory user
                            // and hands it back to the application, so later getLogonUser calls
                            // see the new values.
                            m_user.setUserRealName(user.getRealname());
                            m_user.setUserLogoURL(user.getHeadfile());

                            m_application.setUser(m_user);
                            // Counts read as received over sent; for example, 3 received and 5
                            // sent gives "3/5". Praise uses the same order.
                            tv_profile_gift.setText(data.getPresentrecvnum() + "/" + data.getPresentsendnum());
                            tv_profile_praise.setText(data.getFavoriterecvnum() + "/" + data.getFavoritesendnum());

                            showUserInfo();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        logger.info("获取用户信息和数目失败:" + message);
                        // Token-invalid errors and status 4 go to the inherited tokenInvalid().
                        // Any other failure is only logged.
                        if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID ||
                                statusCode == 4)
                            tokenInvalid();
                    }
                }, GiftUserInfoResult.class);
            }
        }

    }

    /**
     * 获取我的礼物，赠送礼物和收到礼物分享页面
     */
    private void getGiftUrl() {
        // Uses the same user and school checks as getUserInfoAndCount. The response pairs each URL
        // with a count: pair 1 is the user's own gifts, pair 2 sent and pair 3 received, matching
        // the three rows.
        m_user = m_application.getLogonUser();
        if (m_user != null) {
            long schoolId = m_user.getLastSchoolId();
            if (schoolId > 0) {
                String url = m_application.getApisServerURL() + "/txjy/" + schoolId + "/presents/userurl";
                SmartParams params = new SmartParams();
                m_smartclient.get(url, params, new SmartCallback<GiftUrlResult>() {
                    @Override
                    public void onSuccess(int statusCode, GiftUrlResult result) {
                        if (result != null && result.getData() != null) {
                            GiftUrlResult.Data data = result.getData();
                            gift_user = data.getUrl1();
                            // A count of zero or below shows "0"; for example, cnt1 = -1 shows 0
                            // and cnt1 = 7 shows 7.
                            tv_profile_mygift.setText(data.getCnt1() > 0 ? String.valueOf(data.getCnt1()) : "0");
                            gift_send = data.getUrl2();
                            tv_profile_send.setText(data.getCnt2() > 0 ? String.valueOf(data.getCnt2()) : "0");
                            gift_recv = data.getUrl3();
                            tv_profile_get.setText(data.getCnt3() > 0 ? String.valueOf(data.getCnt3()) : "0");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        logger.info("获取礼物Url失败:" + message);
                        if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID ||
                                statusCode == 4)
                            tokenInvalid();
                    }
                }, GiftUrlResult.class);
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_profile_avatar:
                case R.id.mv_profile_user:
                    // 查看/获取必要权限
                    if (EasyPermissions.hasPermissions(TProfileActivity.this, Build.VERSION.SDK_INT >= 29 ? main_perms_Q : main_perms)) {

                        Intent intent = new Intent();
                        // A new event id is generated on each tap and kept in mylogoid, so only
                        // the upload result of the latest request is acted on.
                        mylogoid = String.valueOf(EventIdRender.render());
                        intent.putExtra("mylogoid", mylogoid);
                        intent.setClass(TProfileActivity.this, ProfileChangeLogoDialogActivity.class);
                        startActivity(intent);

                    } else {

                        EasyPermissions.requestPermissions(TProfileActivity.this,
                                "该模块需要 相关 权限，否则无法使用。\n需要再请求一次吗？",
                                8, Build.VERSION.SDK_INT >= 29 ? main_perms_Q : main_perms);
                    }
                    break;
                case R.id.rl_profile_mygift: //我的礼物
                    // Opens the share page in WebViewer only once getGiftUrl has supplied a
                    // non-empty URL. The sent and received rows below follow the same rule.
                    if (!StringUtils.IsEmpty(gift_user)) {
                        Intent intent_user = new Intent(TProfileActivity.this, WebViewer.class);
                        intent_user.putExtra("WEBVIEW.TITLE", "自己的礼物");
                        intent_user.putExtra("WEBVIEW.URL", gift_user);
                        startActivity(intent_user);
                    }
                    break;
                case R.id.rl_profile_send: //赠送
                    if (!StringUtils.IsEmpty(gift_send)) {
                        Intent intent_send = new Intent(TProfileActivity.this, WebViewer.class);
                        intent_send.putExtra("WEBVIEW.TITLE", "发出的礼物");
                        intent_send.putExtra("WEBVIEW.URL", gift_send);
                        startActivity(intent_send);
                    }

                    break;
                case R.id.rl_profile_get: //收到
                    if (!StringUtils.IsEmpty(gift_recv)) {
                        Intent intent_get = new Intent(TProfileActivity.this, WebViewer.class);
                        intent_get.putExtra("WEBVIEW.TITLE", "收到的礼物");
                        intent_get.putExtra("WEBVIEW.URL", gift_recv);
                        startActivity(intent_get);
                    }
                    break;
                case R.id.rl_profile_chgpad:
                    startActivity(new Intent(TProfileActivity.this, ProfilePasswordSetupActivity.class));
                    break;
                case R.id.iv_setting_notifymanage: //消息通知管理开关
                    // The flipped value is sent to the server at once. The flag and the switch
                    // image follow only after the server accepts it.
                    setNotifyManageStatus(!isOpen);
                    break;
                case R.id.rl_profile_protocol://用户协议
                    // Passes agreementUrl as fetched, which is null if getPrivacyUrl has not yet
                    // succeeded. The privacy row does the same with privacyUrl.
                    Intent intent_protocol = new Intent(TProfileActivity.this, ProfilePrivacyActivity.class);
                    intent_protocol.putExtra("title", "用户协议");
                    intent_protocol.putExtra("url", agreementUrl);
                    startActivity(intent_protocol);
                    break;
                case R.id.rl_profile_privacy://隐私政策
                    Intent intent_privacy = new Intent(TProfileActivity.this, ProfilePrivacyActivity.class);
                    intent_privacy.putExtra("title", "隐私政策");
                    intent_privacy.putExtra("url", privacyUrl);
                    startActivity(intent_privacy);
                    break;
                case R.id.rl_profile_convention:
                    startActivity(new Intent(TProfileActivity.this, ProfileConventionActivity.class));
                    break;
                case R.id.rl_profile_aboutus:
                    startActivity(new Intent(TProfileActivity.this, ProfileCopyRightsActivity.class));
                    break;
                case R.id.rl_profile_quit:
                    startActivity(new Intent(TProfileActivity.this, ProfileExitDialogStyleActivity.class));
                    break;

                // Only the back text's id is matched here to close the screen.
                case R.id.main_title_bar_left_txt:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更换头像事件返回
     */
    public void onEventMainThread(EventUploadFileRes mEvent) {
        // EventBus calls this on the main thread for each upload result. A success is acted on
        // only when the user is known and the event id matches mylogoid. A failure with a matching
        // id shows the message. If the file map has several entries, the loop keeps the value seen
        // last in iteration order, so a one-entry map yields its single path.
        if (mEvent.getResultCode() == MyKidConfig.STATUS_SUCCESS) {
            //图片上传成功
            if (m_user != null && mEvent.getEventId().equals(mylogoid)) {
                Map<String, String> map = mEvent.getFileMap();
                String userLogoURL = "";
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    userLogoURL = entry.getValue();
                }
                sendHeadPortrait(userLogoURL);
            }
        } else if (mEvent.getResultCode() == MyKidConfig.STATUS_FAIL && mEvent.getEventId().equals(mylogoid)) {
            //图片上传失败
            toast("头像发送失败:" + mEvent.getResultMsg());
        }
    }

    /**
     * 发送用户头像
     */
    private void sendHeadPortrait(final String userLogoURL) {
        // Posts the new logo path as iconfile, with an empty nickname, to the user's account URL.
        // The local user and the header change only in onSuccess, so on failure the old avatar
        // stays, a toast reports it, and token errors go to tokenInvalid().
        String url = m_application.getApisServerURL() + "/account/users/" + m_user.getUserId();
        SmartParams params = new SmartParams();
        params.put("nickname", "");
        params.put("iconfile", userLogoURL);
        m_smartclient.post(url, params, new SmartCallback<Result>() {
            @Override
            public void onFailure(int statusCode, String message) {
                logger.error("GroupShare failure : " + statusCode + "," + message);
                toast("头像修改失败");
                if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID ||
                        statusCode == 4)
                    tokenInvalid();
            }

            @Override
            public void onSuccess(int statusCode, Result result) {
                m_user.setUserLogoURL(userLogoURL);
                m_application.setUser(m_user);
                toast("头像修改成功");
                showUserInfo();
            }
        }, Result.class);
    }

    /**
     * 获取消息通知的开关状态
     */
    private void getNotifyManageStatus() {
        // The payload maps push types to enabled flags. The switch reads key 999, the same
        // pushtype that setNotifyManageStatus sends. It counts as on only when that key is present
        // and true, so a missing key shows the switch off.
        String url = m_application.getApisServerURL() + "/push/enable/pager_summary";
        SmartParams params = new SmartParams();
        params.put("apptype", m_application.getAppType());
        m_smartclient.get(url, params, new SmartCallback<NotifyManageStatusResult>() {
            @Override
            public void onSuccess(int statusCode, NotifyManageStatusResult result) {
                if (result != null && result.getPayload() != null) {
                    TreeMap<Integer, Boolean> status = result.getPayload();
                    isOpen = status.containsKey(999) && status.get(999);
                    iv_setting_notifymanage.setBackgroundResource(isOpen ? R.drawable.icon_switch_on : R.drawable.icon_switch_off);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (com.lanratra.android.common.ui.utility.StringUtils.NotEmpty(message))
                    toast(message);

                if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID ||
                        statusCode == 4)
                    tokenInvalid();
            }
        }, NotifyManageStatusResult.class);
    }

    /**
     * 设置消息通知的开关状态
     */
    private void setNotifyManageStatus(final boolean isOpen) {
        // The parameter shadows the field, which is why onSuccess writes
        // TProfileActivity.this.isOpen. The new state is kept only when the result has errcode 0
        // and a non-empty message. Any other success leaves the field and the image unchanged, so
        // the next tap sends the same flipped value again.
        String url = m_application.getApisServerURL() + "/push/enable/update_enabled";
        SmartParams params = new SmartParams();
        params.put("apptype", m_application.getAppType());
        params.put("pushtype", 999);
        params.put("enabled", isOpen);
        m_smartclient.put(url, params, new SmartCallback<Result>() {
            @Override
            public void onSuccess(int statusCode, Result result) {
                if (result != null && result.getErrcode() == 0 &&
                        com.lanratra.android.common.ui.utility.StringUtils.NotEmpty(result.getMessage())) {
                    TProfileActivity.this.isOpen = isOpen;
                    toast("消息通知已" + (isOpen ? "打开" : "关闭"));
                    iv_setting_notifymanage.setBackgroundResource(isOpen ? R.drawable.icon_switch_on : R.drawable.icon_switch_off);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // Non-empty failure messages are shown as toasts. Token-invalid errors and status
                // 4 also go to tokenInvalid(), as in the other requests.
                if (com.lanratra.android.common.ui.utility.StringUtils.NotEmpty(message))
                    toast(message);

                if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID ||
                        statusCode == 4)
                    tokenInvalid();
            }
        }, Result.class);
    }

}
