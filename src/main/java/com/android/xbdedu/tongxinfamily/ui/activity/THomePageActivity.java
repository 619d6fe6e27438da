/*
 * Runs the home screen: it shows the logged-in user's avatar and name, the latest few square news
 * items, and unread badges for gifts and for the master's messages. The setup hooks create the
 * application handle, HTTP client and image options, find the views, attach listeners and build
 * the list adapter; post then fetches the three web page URLs once. onResume and pull-to-refresh
 * reload the user info and the news; the refresh also asks for unread counts, which arrive later
 * as EventUnreadState events handled on the main thread. Clicks open those URLs in WebViewer or
 * start the gift screens, some only after runtime permissions are granted.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.lanratra.android.common.IConfig;
import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.event.EventUnreadState;
import com.android.xbdedu.tongxinfamily.persist.TSquareNew;
import com.android.xbdedu.tongxinfamily.response.GiftUrlResult;
import com.android.xbdedu.tongxinfamily.response.SquareNewsResult;
import com.android.xbdedu.tongxinfamily.ui.view.MImageView;
import com.android.xbdedu.tongxinfamily.util.NotificationProcessorUtil;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;
import com.lanratra.android.common.ui.adapter.ZuvAdapter;
import com.lanratra.android.common.ui.adapter.ZuvViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

// 首页菜单
public class THomePageActivity extends UBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used only to log the failure messages of the two network requests.
     */
    private Logger logger = LoggerFactory.getLogger(THomePageActivity.class);

    private MImageView mv_home_user;                     //  用户头像
    private MImageView mv_home_master;                   //  园长头像
    private ImageView iv_home_gift;                      //  礼物图标
    private ImageView iv_home_tip;                       //  园长消息提示
    private TextView tv_home_name;                       //  用户姓名
    private TextView tv_home_tip;                        //  提示计数
    private Button bt_home_check;                        //  查看礼物
    private Button bt_home_make;                         //  制作礼物
    private ListView lv_home_message;                    //  广场信息
    private LinearLayout ll_home_message;                //  查看更多

    private SwipeRefreshLayout sr_home_page;             //  刷新进度

    /**
     * Reassigned by showUserInfo and getGiftUrl; getSquareNews reads it without reloading, so it
     * uses whichever user was loaded last.
     */
    private User m_user = null;                               //  用户信息
    /**
     * These three URLs stay empty until getGiftUrl succeeds, and while a URL is empty the click
     * that needs it does nothing.
     */
    private String url_masterGift = "";                       //  园长妈妈有话说地址
    private String url_userGift = "";                         //  查看礼物时间轴
    private String url_message = "";                          //  广场消息
    private List<TSquareNew> m_list;                          //  消息列表
    private ZuvAdapter<TSquareNew> m_adapter;                 //  消息适配器

    private MyKidApplication m_application;                   //  应用实例
    private SmartClient m_smartclient;                        //  智能请求

    private NotificationProcessorUtil m_noticeUtil;           //  通知消息管理

    private ImageLoader imageLoader;                          //  图片加载器
    private DisplayImageOptions options;                      //  图片选项配置

    /**
     * Permission set checked and requested below API 29.
     */
    private static final String[] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Chosen when SDK_INT is 29 or higher; it is the same set without WRITE_EXTERNAL_STORAGE.
     */
    private static final String[] perms_Q = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,};

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_homepage);
        // Registration lets onEventMainThread receive unread results; destroy unregisters it, and
        // dropping either side leaks the activity or loses badge updates.
        EventBus.getDefault().register(this);
        // 应用实例
        m_application = (MyKidApplication) getApplication();
        m_smartclient = new SmartClient(m_application);

        m_noticeUtil = new NotificationProcessorUtil(m_application);

        m_user = m_application.getLogonUser();
        // 获取实例
        imageLoader = ImageLoader.getInstance();
        // 加载选项配置
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_userlogo_default) // resource or drawable
                .showImageForEmptyUri(R.mipmap.icon_userlogo_default) // resource or drawable
                .showImageOnFail(R.mipmap.icon_userlogo_default) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public void find() {
        // bind, showUserInfo and the event handler all use these views, so they must be found
        // before any of them run.
        mv_home_user = (MImageView) getView(R.id.mv_home_user);
        mv_home_master = (MImageView) getView(R.id.mv_home_master);
        iv_home_gift = (ImageView) getView(R.id.iv_home_gift);
        iv_home_tip = (ImageView) getView(R.id.iv_home_tip);
        tv_home_name = (TextView) getView(R.id.tv_home_name);
        tv_home_tip = (TextView) getView(R.id.tv_home_tip);
        bt_home_check = (Button) getView(R.id.bt_home_check);
        bt_home_make = (Button) getView(R.id.bt_home_make);
        lv_home_message = (ListView) getView(R.id.lv_home_message);
        ll_home_message = (LinearLayout) getView(R.id.ll_home_message);
        sr_home_page = (SwipeRefreshLayout) getView(R.id.sr_home_page);
    }

    @Override
    public void bind() {
        mv_home_user.setOnClickListener(onClickListener);
        mv_home_master.setOnClickListener(onClickListener);
        iv_home_gift.setOnClickListener(onClickListener);
        bt_home_check.setOnClickListener(onClickListener);
        bt_home_make.setOnClickListener(onClickListener);
        ll_home_message.setOnClickListener(onClickListener);

        // The pull gesture calls this activity's onRefresh, and getSquareNews is what stops the
        // spinner again.
        sr_home_page.setOnRefreshListener(this);
    }

    @Override
    public void rend() {
        setCenterTitle(R.string.app_name);
        // 查询未读状态：104 礼物，105 园长消息
        m_noticeUtil.getUnreadState(IConfig.TYPE_OT_GIFTN);
        m_noticeUtil.getUnreadState(IConfig.TYPE_OT_GIFTM);
        // 用户信息
        showUserInfo();
        // 消息适配器
        m_list = new ArrayList<TSquareNew>();
        m_adapter = new ZuvAdapter<TSquareNew>(this, m_list, R.layout.item_home_squarenews) {

            @Override
            public void convert(ZuvViewHolder holder, TSquareNew item, int position) {
                // Each row shows only the item's message text.
                holder.setText(R.id.tv_square_new, item.getMessage());
            }
        };
        lv_home_message.setAdapter(m_adapter);
    }

    @Override
    public void post() {
        // The gift URLs are requested only here; resume and refresh never retry, so a failed
        // request leaves the three URL-dependent clicks inert.
        getGiftUrl();
    }

    @Override
    public void onRefresh() {
        // Does the onResume work plus the two unread queries, so only a manual refresh updates the
        // badges after setup.
        showUserInfo();
        getSquareNews();
        m_noticeUtil.getUnreadState(IConfig.TYPE_OT_GIFTN);
        m_noticeUtil.getUnreadState(IConfig.TYPE_OT_GIFTM);
    }

    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen reloads avatar, name and news.
        showUserInfo();
        getSquareNews();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mv_home_user:
                    // 个人信息
                    startActivity(new Intent(THomePageActivity.this, TProfileActivity.class));
                    break;

                case R.id.mv_home_master:
                    // 园长妈妈有话说
                    if (!EasyPermissions.hasPermissions(THomePageActivity.this, Build.VERSION.SDK_INT >= 29 ? perms_Q : perms)) {
                        EasyPermissions.requestPermissions(THomePageActivity.this,
                                "请打开 相关 权限，否则无法使用该功能。\n需要再请求一次吗？",
                                6, Build.VERSION.SDK_INT >= 29 ? perms_Q : perms);
                        break;
                    }

                    mapp.clearSysImgs();

                    if (!StringUtils.IsEmpty(url_masterGift)) {
                        // 更新徽章状态
                        m_noticeUtil.updateUnreadState(IConfig.TYPE_OT_GIFTM);
                        Intent intent_master = new Intent(THomePageActivity.this, WebViewer.class);
                        intent_master.putExtra("WEBVIEW.TITLE", "园长妈妈有话说");
                        intent_master.putExtra("WEBVIEW.URL", url_masterGift);
                        startActivity(intent_master);
                    }
                    break;

                // The gift icon and the check button share one case, so both open the gift
                // timeline.
                case R.id.iv_home_gift:
                case R.id.bt_home_check:
                    // 看礼物
                    if (!StringUtils.IsEmpty(url_userGift)) {
                        // 更新徽章状态
                        m_noticeUtil.updateUnreadState(IConfig.TYPE_OT_GIFTN);
                        // 查看礼物
                        Intent intent_user = new Intent(THomePageActivity.this, WebViewer.class);
                        intent_user.putExtra("WEBVIEW.TITLE", "礼物时间轴");
                        intent_user.putExtra("WEBVIEW.URL", url_userGift);
                        startActivity(intent_user);
                    }
                    break;

                case R.id.bt_home_make:
                    // 做礼物
                    if (EasyPermissions.hasPermissions(THomePageActivity.this, Build.VERSION.SDK_INT >= 29 ? perms_Q : perms)) {
                        mapp.clearSysImgs();
                        Intent show_intent = new Intent(THomePageActivity.this, TSendGiftActivity.class);
                        // showUrl is attached only when the URL is known, so TSendGiftActivity may
                        // start without it.
                        if (StringUtils.NotEmpty(url_userGift))
                            show_intent.putExtra("showUrl", url_userGift);
                        startActivity(show_intent);
                    } else {
                        EasyPermissions.requestPermissions(THomePageActivity.this,
                                "请打开 相关 权限，否则无法使用该功能。\n需要再请求一次吗？",
                                6, Build.VERSION.SDK_INT >= 29 ? perms_Q : perms);
                    }

                    break;

                case R.id.ll_home_message:
                    // 查看更多
                    if (!StringUtils.IsEmpty(url_message)) {
                        Intent intent_message = new Intent(THomePageActivity.this, WebViewer.class);
                        intent_message.putExtra("WEBVIEW.TITLE", "广场");
                        intent_message.putExtra("WEBVIEW.URL", url_message);
                        startActivity(intent_message);
                    }
                    break;
            }
        }
    };


    // 加载用户信息
    private void showUserInfo() {
        m_user = mapp.getLogonUser();
        String avatar = "drawable://" + R.mipmap.icon_userlogo_default;
        if (m_user != null && StringUtils.NotEmpty(m_user.getUserLogoURL()))
            avatar = mapp.getFileURL(m_user.getUserLogoURL(), 1);
        imageLoader.displayImage(avatar, mv_home_user, options);
        // Shows an empty name when there is no user or the real name is empty.
        tv_home_name.setText(m_user != null && StringUtils.NotEmpty(m_user.getUserRealName()) ? m_user.getUserRealName() : "");
    }

    // 刷新广场消息
    private void getSquareNews() {
        // Without a user no request is sent, the spinner stops and the list keeps its current items.
        if (m_user != null) {
            // 学校id
            long schoolId = m_user.getLastSchoolId();
            // 构造参数
            String url = m_application.getApisServerURL() + "/txjy/" + schoolId + "/events";
            SmartParams params = new SmartParams();
            // Asks for page 0 with four items, so the home list shows at most the first four news
            // entries.
            params.put("pagenum", 0);//第几页
            params.put("pagesize", 4);
            // 请求网络
            m_smartclient.get(url, params, new SmartCallback<SquareNewsResult>() {
                // 请求成功
                @Override
                public void onSuccess(int statusCode, SquareNewsResult result) {
                    if (result != null && result.getData() != null) {
                        List<TSquareNew> list = result.getData().getItems();
                        // Replaces the current items with the new page. A result with null data
                        // skips this, so the old items remain.
                        m_adapter.replaceAll(list);
                        m_adapter.notifyDataSetChanged();
                    }
                    // The spinner is stopped on success and on failure alike, so a refresh never
                    // stays spinning after a response.
                    if (sr_home_page.isRefreshing())
                        sr_home_page.setRefreshing(false);
                }

                // 请求失败
                @Override
                public void onFailure(int statusCode, String message) {
                    logger.info("获取广场信息失败:" + message);
                    // An invalid-token code or status 4 calls tokenInvalid; any other failure is
                    // only logged.
                    if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID
                            || statusCode == 4)
                        tokenInvalid();
                    if (sr_home_page.isRefreshing())
                        sr_home_page.setRefreshing(false);
                }
            }, SquareNewsResult.class);
        } else {
            sr_home_page.setRefreshing(false);
        }
    }

    // 获取礼物地址
    private void getGiftUrl() {
        // Reloads the user here because this can run before showUserInfo has set m_user.
        m_user = m_application.getLogonUser();
        if (m_user != null) {
            // 学校id
            long schoolId = m_user.getLastSchoolId();
            // A school id of zero or less sends no request, so the URLs stay empty.
            if (schoolId > 0) {
                // 构造参数
                String url = m_application.getApisServerURL() + "/txjy/" + schoolId + "/presents/userurl";
                SmartParams params = new SmartParams();
                // 请求网络
                m_smartclient.get(url, params, new SmartCallback<GiftUrlResult>() {

                    // 请求成功
                    @Override
                    public void onSuccess(int statusCode, GiftUrlResult result) {
                        if (result != null && result.getData() != null) {
                            GiftUrlResult.Data data = result.getData();
                            // url4, url5 and url6 become the master, gift timeline and square
                            // URLs. They are also stored on the application so other screens can
                            // read them.
                            url_masterGift = data.getUrl4();
                            url_userGift = data.getUrl5();
                            url_message = data.getUrl6();
                            m_application.setUrl_masterGift(url_masterGift);
                            m_application.setUrl_userGift(url_userGift);
                            m_application.setUrl_message(url_message);
                        }
                    }

                    // 请求失败
                    @Override
                    public void onFailure(int statusCode, String message) {
                        logger.info("获取礼物Url失败:" + message);
                        // Same token handling as the news request; the URLs keep their previous
                        // values on failure.
                        if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID
                                || statusCode == 4)
                            tokenInvalid();
                    }
                }, GiftUrlResult.class);
            }
        }
    }

    /**
     * The last unread counts received per badge type; only the gift count is clamped.
     */
    private int unreadCount_n = 0;
    private int unreadCount_m = 0;

    // 未读状态事件处理
    public void onEventMainThread(EventUnreadState state) {
        if (state != null) {
            // Events of any other type are ignored.
            switch (state.getOtType()) {
                case IConfig.TYPE_OT_GIFTN: // 看礼物
                    unreadCount_n = state.getUnreadCount();  // 未读数量
                    // Caps the displayed count at 99, so an unread count of 150 shows "99". A
                    // count of 0 still sets the text "0", because this badge's visibility is not
                    // changed here.
                    unreadCount_n = unreadCount_n <= 99 ? unreadCount_n : 99;
                    tv_home_tip.setText(String.valueOf(unreadCount_n));
                    break;
                case IConfig.TYPE_OT_GIFTM: // 园长妈妈有话说
                    unreadCount_m = state.getUnreadCount();  // 未读数量
                    // The master badge has no number: the icon is visible only when the count is
                    // above zero.
                    iv_home_tip.setVisibility(unreadCount_m > 0 ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    }

}
