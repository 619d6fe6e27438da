/*
 * Shows a full-width bottom sheet with delete, modify and cancel choices for an item and reports
 * the choice to the caller through the activity result. Delete returns RESULT_OK with the int
 * extra "op" set to 1, and modify returns it set to 2. Cancel finishes without calling setResult,
 * so the caller gets the default cancelled result with no data.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.android.xbdedu.tongxinfamily.R;

/**
 * 条目操作选择弹窗（删除/修改/取消）
 */
public class TChooseBoxOpActivity extends UViewRenderActivity {

    private Button bt_box_delete;                       //删除按钮
    private Button bt_box_modify;                       //修改按钮
    private Button bt_box_cancel;                       //取消按钮

    @Override
    public void prev(Bundle bundle) {
        // Dropping the title has to happen before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_choosebox_op);
    }

    @Override
    public void find() {
        bt_box_delete = (Button) this.findViewById(R.id.bt_box_delete);
        bt_box_modify = (Button) this.findViewById(R.id.bt_box_modify);
        bt_box_cancel = (Button) this.findViewById(R.id.bt_box_cancel);
    }

    @Override
    public void bind() {
        bt_box_delete.setOnClickListener(onClickListener);
        bt_box_modify.setOnClickListener(onClickListener);
        bt_box_cancel.setOnClickListener(onClickListener);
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
        // Zero animations let the sheet close with no transition.
        overridePendingTransition(0, 0);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_box_delete:                        //删除
                    Intent intent_delete = new Intent();
                    // The caller tells the choices apart only by the value of "op": 1 for delete
                    // here, 2 for modify below.
                    intent_delete.putExtra("op", 1);
                    setResult(RESULT_OK, intent_delete);
                    finish();
                    break;
                case R.id.bt_box_modify:                        //修改
                    Intent intent_modify = new Intent();
                    intent_modify.putExtra("op", 2);
                    setResult(RESULT_OK, intent_modify);
                    finish();
                    break;
                case R.id.bt_box_cancel:                        //取消
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Once attached, the window is pinned to the bottom, stretched to full width and given
        // content height, then the layout is updated.
        View view = this.getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindowManager().updateViewLayout(view, lp);
    }
}
