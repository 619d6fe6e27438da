/*
 * Shows a web page with JavaScript, DOM storage and zoom enabled, reading its title and address
 * from the WEBVIEW.TITLE and WEBVIEW.URL extras. Links open inside the same WebView, and the back
 * key steps through the WebView history before leaving the screen. When WEBVIEW.MESSAGEID is
 * positive, post looks the id up among notice messages with state 0 and updates the unread state
 * for that message's getOt value.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.util.NotificationProcessorUtil;
import com.lanratra.android.common.persist.NoticeMessage;

/**
 * 网页浏览 (WEBVIEW.TITLE, WEBVIEW.URL, WEBVIEW.MESSAGEID)
 */
public class WebViewer extends UBaseActivity {

    private WebView wv_webviewer;

    @Override
    public void prev(Bundle bundle) {
        super.prev(bundle);
        init(R.layout.activity_webviewer);
    }

    @Override
    public void find() {
        wv_webviewer = (WebView) getView(R.id.wv_webviewer);
    }

    @Override
    public void bind() {
        wv_webviewer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every clicked link inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void rend() {
        String title = getIntent().getStringExtra("WEBVIEW.TITLE");
        setCenterTitle(title != null ? title : "");
        setLeftTitle(getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);

        WebSettings webSettings = wv_webviewer.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        String url = getIntent().getStringExtra("WEBVIEW.URL");
        // An absent or empty URL leaves the WebView blank, with no message shown.
        if (StringUtils.NotEmpty(url))
            wv_webviewer.loadUrl(url);
    }

    /**
     * 从通知进入时 (WEBVIEW.MESSAGEID > 0), 该消息所属类型标记为已读
     */
    @Override
    public void post() {
        // Defaults to 0 when the extra is missing, which skips the lookup.
        int messageId = getIntent().getIntExtra("WEBVIEW.MESSAGEID", 0);
        if (messageId > 0) {
            MyKidApplication application = (MyKidApplication) getApplication();
            // Loads every notice row with state=0 and compares ids in memory; nothing happens when
            // the id is not among them.
            for (NoticeMessage message : application.getDbHelper().findAllByWhere(NoticeMessage.class, "state=0")) {
                if (message.getId() == messageId)
                    new NotificationProcessorUtil(application).updateUnreadState(message.getOt());
            }
        }
    }

    @Override
    public void destroy() {
        wv_webviewer.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited in this WebView and closes the activity only when
        // no history is left; the title-bar back controls finish directly instead.
        if (wv_webviewer.canGoBack())
            wv_webviewer.goBack();
        else
            super.onBackPressed();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
