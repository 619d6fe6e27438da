/*
 * Shows an agreement or privacy page in a WebView, taking the page title and address from the
 * title and url intent extras. A missing or empty url shows a failure toast instead of loading
 * anything. The WebView is destroyed when the activity is torn down.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;

/**
 * 用户协议 / 隐私政策
 */
public class ProfilePrivacyActivity extends UBaseActivity {

    private WebView wv_privacy_content;

    @Override
    public void prev(Bundle bundle) {
        super.prev(bundle);
        init(R.layout.activity_profileprivacy);
    }

    @Override
    public void find() {
        wv_privacy_content = (WebView) getView(R.id.wv_privacy_content);
    }

    @Override
    public void bind() {
        // Setting a plain WebViewClient keeps link navigation inside this WebView rather than
        // handing it to an external browser.
        wv_privacy_content.setWebViewClient(new WebViewClient());
    }

    @Override
    public void rend() {
        String title = getIntent().getStringExtra("title");
        // A missing title extra becomes an empty title instead of null.
        setCenterTitle(title != null ? title : "");
        setLeftTitle(getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);

        String url = getIntent().getStringExtra("url");
        if (StringUtils.NotEmpty(url))
            wv_privacy_content.loadUrl(url);
        else
            toast("获取协议失败");
    }

    @Override
    public void post() {
    }

    @Override
    public void destroy() {
        wv_privacy_content.destroy();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
