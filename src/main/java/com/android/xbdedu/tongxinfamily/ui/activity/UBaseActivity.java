/*
 * Base class for this app's screens. prev removes the window title, locks portrait and applies the
 * title bar color, and init then inflates the layout and looks up the shared title bar and
 * processing-status views by fixed ids. Subclasses must call prev before init, because a window
 * feature has to be requested before setContentView, and the title helpers use the views that init
 * found. The title bar switches between a text title and a custom center view, and its left and
 * right slots each hold text or an icon. The class also offers a touch-blocking progress layer,
 * routes back to the login screen, typed view lookup and a Handler that holds its activity weakly.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.R;
import com.lanratra.android.common.application.MainerApplication;
import com.lanratra.android.common.event.EventUserLogoutReq;
import com.lanratra.android.common.ui.listener.ViewRenderHandlerListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础界面
 */
public abstract class UBaseActivity extends UViewRenderActivity {

    /**
     * Application
     */
    protected MainerApplication mapp;

    /**
     * 数据处理及渲染
     */
    public static class SafeHandler extends Handler {

        /**
         * Held weakly so that a pending message does not keep a destroyed activity from being
         * garbage collected; the listener is held strongly.
         */
        private final WeakReference<Activity> _activity_;
        private final ViewRenderHandlerListener _listener_;

        public SafeHandler(Activity activity, ViewRenderHandlerListener listener) {
            this._activity_ = new WeakReference<Activity>(activity);
            this._listener_ = listener;
        }

        /**
         * A message reaches the listener only while the activity is still reachable; once the
         * activity is collected, messages are dropped without notice.
         */
        @Override
        public void handleMessage(Message msg) {
            if (this._activity_.get() != null) {
                this._listener_.handleMessage(msg);
            }
        }
    }

    /**
     * 标题栏布局<br/>
     * <RelativeLayout android:id="@+id/layout_main_title_bar" <br/>
     * 左<TextView android:id="@+id/main_title_bar_left_txt"/> <br/>
     * 中<FrameLayout android:id="@+id/container_title"> / <TextView android:id="@+id/label_tv_title"/> <br/>
     * 右<TextView android:id="@+id/main_title_bar_right_txt"/> <br/>
     */
    protected RelativeLayout layout;
    /**
     * Holds a custom center view; setCenterView shows it in place of titleTxt, and setCenterTitle
     * hides it.
     */
    protected FrameLayout titleContainer;

    /**
     * Left Button <br/>
     * android:id="@+id/main_title_bar_left_txt"
     */
    protected TextView leftTxt;

    /**
     * 标题 <br/>
     * android:id="@+id/label_tv_title"
     */
    protected TextView titleTxt;

    /**
     * Right Button <br/>
     * android:id="@+id/main_title_bar_right_txt"
     */
    protected TextView rightTxt;

    /**
     * 处理状态指示层
     */
    private View mProcStatus;

    Logger logger = LoggerFactory.getLogger(UBaseActivity.class);

    /**
     * Subclasses override this and call super first. requestWindowFeature must run before
     * setContentView in init, or Android throws an exception.
     */
    @Override
    public void prev(Bundle savedInstanceState) {
        //去除原有标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //获得Application
        mapp = (MainerApplication) getApplication();
        //设置title和状态栏颜色
        initSystemBar(R.color.public_title_bg_color);
    }

    /**
     * 渲染标题栏、加载状态进度等
     *
     * @param resid layout | -1
     */
    protected void init(int resid) {
        // A resid of zero or -1 skips setContentView; the lookups below then search whatever
        // content is already set.
        if (resid > 0)
            setContentView(resid);
        // 加载状态
        mProcStatus = findViewById(R.id.layout_processing_status);
        // 标题栏布局
        layout = (RelativeLayout) findViewById(R.id.layout_main_title_bar);
        titleContainer = (FrameLayout) findViewById(R.id.container_title);
        // 控件渲染
        titleTxt = (TextView) findViewById(R.id.label_tv_title);
        leftTxt = (TextView) findViewById(R.id.main_title_bar_left_txt);
        rightTxt = (TextView) findViewById(R.id.main_title_bar_right_txt);
    }

    /**
     * 隐藏标主题题栏，使用时自己添加
     */
    protected void hideTitleBar() {
        // INVISIBLE keeps the bar's space in the layout, unlike showTitleBar(false), which uses
        // GONE and frees it.
        layout.setVisibility(View.INVISIBLE);
    }

    /**
     * 页面处理进度条显示与隐藏 <br/>
     * 设置点击事件拦截器
     *
     * @param show true|false
     */
    protected void showProgress(boolean show) {
        // The touch listener always returns true, so it consumes every touch on the visible layer
        // and controls beneath cannot be tapped during a request. A new listener is attached on
        // each show.
        if (show) {
            mProcStatus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mProcStatus.setVisibility(View.VISIBLE);
        } else {
            mProcStatus.setVisibility(View.GONE);
        }
    }

    /**
     * 显示或隐藏标题栏
     *
     * @param show true|false
     */
    protected void showTitleBar(boolean show) {
        // Visibility is changed only when it differs, so repeated calls with the same value do
        // nothing.
        if (show && layout.getVisibility() != View.VISIBLE) {
            layout.setVisibility(View.VISIBLE);
        }
        if (!show && layout.getVisibility() != View.GONE) {
            layout.setVisibility(View.GONE);
        }

    }

    /**
     * 设置标题栏背景色
     *
     * @param color 颜色
     */
    protected void setBackgroundColor(int color) {
        layout.setBackgroundColor(color);
    }

    /**
     * 设置标题栏背景
     *
     * @param resid 资源ID
     */
    protected void setBackgroundResource(int resid) {
        layout.setBackgroundResource(resid);
    }

    /**
     * 返回标题栏中间文本
     *
     * @return title
     */
    public String getCenterTitle() {
        return titleTxt.getText().toString();
    }

    /**
     * 设置标题栏中间文本
     *
     * @param title 文本
     */
    protected void setCenterTitle(String title) {
        // The text title and the custom center view exclude each other: this hides the container,
        // and setCenterView hides the text.
        showTitleBar(true);
        titleContainer.setVisibility(View.GONE);
        titleTxt.setText(title);
        titleTxt.setVisibility(View.VISIBLE);
    }

    /**
     * 设置标题栏中间文本
     *
     * @param resid 文本ID
     */
    protected void setCenterTitle(int resid) {
        setCenterTitle(getResources().getString(resid));
    }

    /**
     * 设置标题栏中间自定义view
     *
     * @param view
     */
    protected void setCenterView(View view) {
        showTitleBar(true);
        titleTxt.setVisibility(View.GONE);
        // Old views are removed first, so repeated calls replace the center view rather than
        // stacking views.
        titleContainer.removeAllViews();
        titleContainer.addView(view);
        titleContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 显示左边button
     *
     * @param show
     */
    protected void showLeft(boolean show) {
        if (show && leftTxt.getVisibility() != View.VISIBLE) {
            leftTxt.setVisibility(View.VISIBLE);
        }
        if (!show && leftTxt.getVisibility() != View.GONE) {
            leftTxt.setVisibility(View.GONE);
        }
    }

    /**
     * 显示右边button
     *
     * @param show
     */
    protected void showRight(boolean show) {
        if (show && rightTxt.getVisibility() != View.VISIBLE) {
            rightTxt.setVisibility(View.VISIBLE);
        }
        if (!show && rightTxt.getVisibility() != View.GONE) {
            rightTxt.setVisibility(View.GONE);
        }
    }

    /**
     * 设置左边文本button
     *
     * @param title
     */
    protected void setLeftTitle(String title) {
        setLeftTitle(title, null);
    }

    /**
     * 设置左边文本button
     *
     * @param title
     * @param onClickListener
     */
    protected void setLeftTitle(String title, View.OnClickListener onClickListener) {
        showTitleBar(true);
        leftTxt.setText(title);
        leftTxt.setVisibility(View.VISIBLE);
        // A null listener removes any earlier click handler. The text is set without clearing an
        // icon left by setLeftImage.
        leftTxt.setOnClickListener(onClickListener);
    }

    /**
     * 设置左边图标button
     *
     * @param resid
     */
    protected void setLeftImage(int resid) {
        setLeftImage(resid, null);
    }

    /**
     * 设置左边图标button
     *
     * @param resid
     * @param onClickListener
     */
    protected void setLeftImage(int resid, View.OnClickListener onClickListener) {
        showTitleBar(true);
        Drawable leftimg = getResources().getDrawable(resid);
        // setCompoundDrawables draws with the drawable's current bounds, so they are set to its
        // minimum size first; with empty bounds the icon would draw at zero size.
        leftimg.setBounds(0, 0, leftimg.getMinimumWidth(), leftimg.getMinimumHeight());
        leftTxt.setCompoundDrawables(leftimg, null, null, null);
        leftTxt.setVisibility(View.VISIBLE);
        leftTxt.setOnClickListener(onClickListener);
    }

    /**
     * 设置右边文本button
     *
     * @param title
     * @param onClickListener
     */
    protected void setRightTitle(String title, View.OnClickListener onClickListener) {
        showTitleBar(true);
        // Clears any icon set by setRightImage, so only the text shows.
        rightTxt.setCompoundDrawables(null, null, null, null);
        rightTxt.setText(title);
        rightTxt.setVisibility(View.VISIBLE);
        rightTxt.setOnClickListener(onClickListener);
    }

    /**
     * 设置右边图标button
     *
     * @param resid
     * @param onClickListener
     */
    protected void setRightImage(int resid, View.OnClickListener onClickListener) {
        showTitleBar(true);
        // Clears any text set by setRightTitle, so only the icon shows.
        rightTxt.setText(""); //reset
        Drawable rightimg = getResources().getDrawable(resid);
        rightimg.setBounds(0, 0, rightimg.getMinimumWidth(), rightimg.getMinimumHeight());
        rightTxt.setCompoundDrawables(null, null, rightimg, null);
        rightTxt.setVisibility(View.VISIBLE);
        rightTxt.setOnClickListener(onClickListener);
    }

    /**
     * Token 失效，返回到登陆界面
     */
    protected void tokenInvalid() {
        // Posts a logout request with true, then opens the login screen; SINGLE_TOP reuses the
        // login screen when it is already on top instead of stacking a new one.
        EventBus.getDefault().post(new EventUserLogoutReq(true));

        Intent intent = new Intent(UBaseActivity.this, TUserLogonActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 返回到登陆界面(用户注销用)
     */
    protected void toLogin(boolean ismain) {
        // Same route as tokenInvalid but without a logout event; ismain travels as an intent
        // extra.
        Intent intent = new Intent(UBaseActivity.this, TUserLogonActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ismain", ismain);
        startActivity(intent);
    }

    /**
     * 获取指定的ID 控件
     *
     * @param <T>
     * @param id
     * @return
     */
    @SuppressWarnings("unchecked")
    public final <T extends View> T getView(int id) {
        // The cast to T is unchecked; a ClassCastException caught here is logged with its message
        // and rethrown unchanged.
        try {
            return (T) findViewById(id);
        } catch (ClassCastException ex) {
            logger.error("fail find view : ", ex.getMessage());
            throw ex;
        }
    }

    /**
     * 获取指定的ID 控件
     *
     * @param <T>
     * @param id
     * @return
     */
    @SuppressWarnings("unchecked")
    public final <T extends View> T getView(View view, int id) {
        // Same as getView(int) but searches inside the given view, which must not be null.
        try {
            return (T) view.findViewById(id);
        } catch (ClassCastException ex) {
            logger.error("fail find view : ", ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the device rotates into landscape, portrait is requested again, backing up the lock
        // set in prev.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
