/*
 * Shows an about screen with the app name from resources and a version line built from the build
 * configuration; the back title text and the back icon both close it.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.BuildConfig;
import com.android.xbdedu.tongxinfamily.R;

/**
 * 关于我们
 */
public class ProfileCopyRightsActivity extends UBaseActivity {

    private TextView tv_copyrights_appname;
    private TextView tv_copyrights_version;

    @Override
    public void prev(Bundle bundle) {
        super.prev(bundle);
        init(R.layout.activity_profilecopyrights);
    }

    @Override
    public void find() {
        tv_copyrights_appname = (TextView) getView(R.id.tv_copyrights_appname);
        tv_copyrights_version = (TextView) getView(R.id.tv_copyrights_version);
    }

    @Override
    public void bind() {
    }

    @Override
    public void rend() {
        setCenterTitle("关于我们");
        setLeftTitle(getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);
        tv_copyrights_appname.setText(R.string.app_name);
        // Builds the line from VERSION_NAME and VERSION_CODE; a version name of 1.2.3 and a code
        // of 45 give 版本 v1.2.3 (build 45).
        tv_copyrights_version.setText("版本 v" + BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")");
    }

    @Override
    public void post() {
    }

    @Override
    public void destroy() {
    }

    /**
     * Shared by the back text and the back icon, so any click on either just finishes the
     * activity.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
