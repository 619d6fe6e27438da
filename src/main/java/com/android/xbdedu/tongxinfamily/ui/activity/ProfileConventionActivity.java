/*
 * Shows the logged-on user's announcement page in a WebView, loading the user's announce URL only
 * when a user is logged on and that URL is non-empty; otherwise the view stays blank. The title
 * bar gets the app name plus back text and a back image wired to one click listener.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.lanratra.android.common.persist.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileConventionActivity extends UBaseActivity {
	
	private Logger logger = LoggerFactory.getLogger(ProfileConventionActivity.class);
	private MyKidApplication m_application;
	private User m_user = null;
	private WebView wv_convention_profile; 
	
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		init(R.layout.activity_profile_convention);
		m_application = (MyKidApplication) getApplication();
		// Read once at setup; a null user leaves the page unloaded in rend.
		m_user = m_application.getLogonUser();
	}

	@Override
	public void find() {
		wv_convention_profile = (WebView) getView(R.id.wv_convention_profile);
		
	}

	@Override
	public void bind() {
	}

	@Override
	public void post() {
	}

	@Override
	public void rend() {
		
		setCenterTitle(R.string.app_name);
		setLeftTitle(getResources().getString(R.string.public_title_back),onClickListener);
		setLeftImage(R.mipmap.ic_main_title_back,onClickListener);
		
		// 设置浏览器属性
		WebSettings webSettings = wv_convention_profile.getSettings();
		// 设置buildInZoomControlsw为true，如果是false则不可以缩放
		webSettings.setBuiltInZoomControls(true);
		// 设置支持缩放
		webSettings.setSupportZoom(true);
		// 设置可以运行JS脚本
		webSettings.setJavaScriptEnabled(true);
		// Pages see this fixed user agent instead of the WebView default.
		webSettings.setUserAgentString("TheStore-Android");
		// 设置缓存模式为：LOAD_NO_CACHE 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 使得背景透明
		wv_convention_profile.setBackgroundColor(0);
		
		wv_convention_profile.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		
		wv_convention_profile.setWebViewClient(new WebViewClient() {
			// 监听链接

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside this same view, and returning true stops the system from
				// handling the URL itself.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		if (m_user != null && StringUtils.NotEmpty(m_user.getAnnounceurl())) {
			wv_convention_profile.loadUrl(m_user.getAnnounceurl());
		}


	}

	@Override
	public void destroy() {
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Only the back text id is matched; a click carrying any other id does nothing.
			case R.id.main_title_bar_left_txt:// 返回
				finish();
				break;
			default:
				break;
			}
		}
	};
}
