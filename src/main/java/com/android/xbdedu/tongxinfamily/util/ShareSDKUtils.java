/*
 * Opens the ShareSDK one-key share panel for a title, text, image and link, but only when a
 * network connection is active. The short overload fills in defaults and delegates to the full
 * one. Platforms whose client is not valid are hidden from the panel, and a customize callback
 * changes only the Sina Weibo post.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.lanratra.android.common.ui.utility.ConnectionMan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareSDKUtils implements MyKidConfig {

	private final static Logger logger = LoggerFactory.getLogger(ShareSDKUtils.class);
	
	public static void showShare(PlatformActionListener listener,
			Context context, String title, String content, String imageUrl, String url) {
		// The url is passed twice, as the title link and as the share link. The comment is empty,
		// and the site name and site URL are fixed.
		showShare(listener, context, title, url, content, imageUrl,
				url, "", "童心家园", "http://www.qingmiao.example");
	}
	
	public static void showShare(PlatformActionListener listener,
			Context context, String title, String titleUrl, String content,
			String imgUrl, String shareUrl, String comment, String site, String siteUrl) {
		// 网络不可用，不加载分享界面
		ConnectionMan conn = new ConnectionMan(context);
		// With no active network the method returns before building the panel, so the listener is
		// never called.
		if (!conn.isActiveAvailable()) {
			return;
		}
		OnekeyShare oks = new OnekeyShare();

		oks.setTitle(title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(titleUrl);
		// text是分享文本
		oks.setText(content);
		// imageUrl是图片的网络地址
		oks.setImageUrl(imgUrl);
		// url是分享的链接
		oks.setUrl(shareUrl);
		// comment是分享时附带的评论
		oks.setComment(comment);
		// site是分享此内容的网站名称
		oks.setSite(site);
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(siteUrl);
		oks.setSilent(false);
		// venueName是分享社区名称
		oks.setVenueName("青苗");
		// venueDescription是分享社区描述
		oks.setVenueDescription("青苗教育");
		oks.disableSSOWhenAuthorize(); // 授权时不使用SSO
		oks.setCallback(listener);
		  	        
		// 用户选择分享平台后回调，分享到新浪微博时把链接拼到文本后面
		oks.setShareContentCustomizeCallback(new ShareContentCustomize(content, shareUrl, imgUrl));
		
		logger.info(ShareSDK.getPlatform(SinaWeibo.NAME).isClientValid()+"");
		// Each of the four platforms is checked on its own, so any mix of them can be hidden.
		if(!ShareSDK.getPlatform(SinaWeibo.NAME).isClientValid()){
			oks.addHiddenPlatform(SinaWeibo.NAME);
		}if (!ShareSDK.getPlatform(Wechat.NAME).isClientValid()) {
			oks.addHiddenPlatform(Wechat.NAME);
		}
		if (!ShareSDK.getPlatform(QQ.NAME).isClientValid()) {
			oks.addHiddenPlatform(QQ.NAME);
		}
		if(!ShareSDK.getPlatform(WechatMoments.NAME).isClientValid()){
			oks.addHiddenPlatform(WechatMoments.NAME);
		}
		// 启动分享GUI
		oks.show(context);
	}
	
	/**
	 * Keeps the text, link and image so they can be applied per platform after the user picks one.
	 */
	private static class ShareContentCustomize implements
			ShareContentCustomizeCallback {
		private String m_text;
		private String m_url;
		private String m_img_url;

		public ShareContentCustomize(String text, String url, String imgUrl) {
			this.m_text = text;
			this.m_url = url;
			this.m_img_url = imgUrl;
		}

		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			if (SinaWeibo.NAME.equals(platform.getName())) {
				m_text = m_text + m_url;
				paramsToShare.setText(m_text);
				paramsToShare.setImageUrl(m_img_url);
			}
		}
	}
}
