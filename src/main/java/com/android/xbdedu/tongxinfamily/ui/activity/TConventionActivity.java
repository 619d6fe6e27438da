/*
 * Shows a convention page in a WebView, loaded from the logged-in user's announce URL. Agreeing
 * sets the user's agree flag, saves the user through mapp.setUser, opens THomePageActivity and
 * finishes this screen. Cancelling goes back to TUserLogonActivity and finishes. find works on the
 * layout set by init in prev.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.lanratra.android.common.persist.User;

public class TConventionActivity extends UBaseActivity {

	private WebView wv_convention_content;				//公约内容
	private Button bt_convention_agree;				    //同意公约按钮
	private Button bt_convention_cancel;				//取消按钮

	private User mUser = null;

	@Override
	public void prev(Bundle bundle) {
		super.prev(bundle);
		this.init(R.layout.activity_convention);

	}

	@Override
	public void find() {
		wv_convention_content = (WebView) this.getView(R.id.wv_convention_content);
		bt_convention_agree = (Button) this.getView(R.id.bt_convention_agree);
		bt_convention_cancel = (Button) this.getView(R.id.bt_convention_cancel);
	}

	@Override
	public void bind() {
		bt_convention_agree.setOnClickListener(onClickListener);
		bt_convention_cancel.setOnClickListener(onClickListener);
	}

	@Override
	public void rend() {
		this.setCenterTitle(R.string.app_name);

		// The user is read here for the page URL and read again when agree is clicked, so the flag
		// is set on the application's current user object.
		mUser = mapp.getLogonUser();

		WebSettings webSettings = wv_convention_content.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// JavaScript and zoom are enabled, and LOAD_NO_CACHE makes every load fetch the page from
		// the network instead of the cache.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString("TheStore-Android");
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// A transparent background lets the layout behind the page show through.
		wv_convention_content.setBackgroundColor(0);
		wv_convention_content.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

			}
		});

		wv_convention_content.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in the same view and returning true keeps followed links inside
				// this WebView instead of sending them to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

			}
		});

		//加载公约内容
		if (mUser != null && StringUtils.NotEmpty(mUser.getAnnounceurl())){
			// Without a user or with an empty URL nothing is loaded and the view stays blank, but
			// both buttons still work.
			wv_convention_content.loadUrl(mUser.getAnnounceurl());
		}

	}

	@Override
	public void post() {

	}

	@Override
	public void destroy() {

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.bt_convention_agree:                //同意公约
					mUser = mapp.getLogonUser();
					// With no logged-in user, agree does nothing and the screen stays open.
					if (mUser != null){
						mUser.setAgreeConvention(true);
						mapp.setUser(mUser);
						Intent homepage_intent = new Intent(TConventionActivity.this, THomePageActivity.class);
						startActivity(homepage_intent);
						finish();
					}
					break;
				case R.id.bt_convention_cancel:                //取消
					Intent logon_intent = new Intent(TConventionActivity.this, TUserLogonActivity.class);
					// SINGLE_TOP reuses the logon screen only if it is already at the top of the
					// task; otherwise a new one is created.
					logon_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(logon_intent);
					finish();
					break;
			}
		}
	};
}
