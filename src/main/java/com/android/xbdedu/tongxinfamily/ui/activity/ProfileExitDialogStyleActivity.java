/*
 * Shows a full-width exit confirmation sheet at the bottom of the screen, with one button to
 * confirm and one to cancel. prev sets the layout and find looks the buttons up in it, so find
 * only works after prev. Confirming posts an EventUserLogoutReq on the default EventBus, finishes
 * this screen and then calls ViewStack.closeApplication. Cancelling only finishes this screen.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cc.zuv.android.ui.ViewStack;

import com.android.xbdedu.tongxinfamily.R;
import com.lanratra.android.common.event.EventUserLogoutReq;

import de.greenrobot.event.EventBus;

/**
 *个人中心---dialog风格的退出界面
 */
public class ProfileExitDialogStyleActivity extends UViewRenderActivity {

    private Button bt_exit_determineexit;                       //确认退出按钮

    private Button bt_exit_cancel;                              //不退出按钮

    @Override
    public void prev(Bundle bundle) {
        // requestWindowFeature has to be called before setContentView, or Android throws, so the
        // title bar is dropped first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_exitdialogstyle);
    }

    @Override
    public void find() {
        bt_exit_determineexit = (Button) this.findViewById(R.id.bt_exit_determineexit);
        bt_exit_cancel = (Button) this.findViewById(R.id.bt_exit_cancel);
    }

    @Override
    public void bind() {
        bt_exit_determineexit.setOnClickListener(listener);
        bt_exit_cancel.setOnClickListener(listener);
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

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations makes the sheet vanish with no exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The decor view only has WindowManager layout params once it is attached, so the window
        // is reshaped here and not in prev: it is pinned to the bottom left, made full width and
        // sized to its content, then handed back to the WindowManager.
        View view = this.getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindowManager().updateViewLayout(view, lp);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_exit_determineexit:                        //退出登录
                    // The logout request goes out on the default bus before this screen finishes
                    // and the application is closed.
                    EventBus.getDefault().post(new EventUserLogoutReq(true));
                    finish();
                    ViewStack.closeApplication();
                    break;
                case R.id.bt_exit_cancel:                               //不退出
                    finish();
                    break;
            }
        }
    };
}
