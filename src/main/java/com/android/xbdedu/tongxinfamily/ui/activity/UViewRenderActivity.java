/*
 * Base activity that turns onCreate into a fixed sequence of subclass hooks and registers each
 * activity in the shared ViewStack, removing it again on destroy. Subclasses set the layout in
 * prev, look up views in find, attach listeners in bind, fill in content in rend and start
 * follow-up work in post, so each hook can rely on what the earlier ones set up. It also provides
 * a status bar colour helper and a short toast helper. Runtime permission results are forwarded to
 * EasyPermissions, and its grant and denial callbacks here only log.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import cc.zuv.android.ui.ViewStack;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 界面渲染基础: onCreate 依次执行 prev, find, bind, rend, post; onDestroy 执行 destroy
 */
public abstract class UViewRenderActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    private static final Logger logger = LoggerFactory.getLogger(UViewRenderActivity.class);

    public abstract void prev(Bundle savedInstanceState);

    public abstract void find();

    public abstract void bind();

    public abstract void rend();

    public abstract void post();

    public abstract void destroy();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStack.instance().addActivity(this);
        // The order matters: find needs the layout set in prev, bind needs the views from find,
        // and rend and post run only after the listeners exist.
        prev(savedInstanceState);
        find();
        bind();
        rend();
        post();
    }

    @Override
    protected void onDestroy() {
        // Subclass cleanup runs first, while the activity is still registered in ViewStack and
        // before the framework's own teardown.
        destroy();
        ViewStack.instance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 设置状态栏颜色
     *
     * @param colorRes 颜色资源ID
     */
    protected void initSystemBar(int colorRes) {
        // setStatusBarColor exists only from API 21, so older devices keep the default bar; the
        // system-bar-backgrounds flag is required for the colour to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(colorRes));
        }
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions lets it call onPermissionsGranted or
        // onPermissionsDenied back on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        logger.info("permissions granted : " + requestCode + " " + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        logger.info("permissions denied : " + requestCode + " " + perms);
    }
}
