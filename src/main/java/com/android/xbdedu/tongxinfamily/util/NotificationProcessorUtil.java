/*
 * Turns incoming push messages into stored records, unread-count events and system notifications.
 * saveMessage hands a message to the application, posts an EventUnreadState with the unread count
 * for its ot, and then shows a notification. sendNotification queries the newest unread row with
 * the same ot and oi and uses that row's id as both the PendingIntent request code and the
 * notification id. updateUnreadState marks every row of one ot as read and posts a cleared event.
 * The database helper, context and notification manager are taken from the application once, in
 * the constructor.
 */
package com.android.xbdedu.tongxinfamily.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cc.zuv.android.database.SmartRecord;
import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.event.EventUnreadState;
import com.android.xbdedu.tongxinfamily.ui.activity.THomePageActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.WebViewer;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.persist.NoticeMessage;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通知类型处理
 */

public class NotificationProcessorUtil implements IConfig {

	private Logger logger = LoggerFactory.getLogger(NotificationProcessorUtil.class);
	private Context context;
	private SmartRecord m_SmartRecord;
	private NotificationManager m_NotifyManager;
	private MyKidApplication m_Application;
	
	public NotificationProcessorUtil(MyKidApplication application) {
		m_Application = application;
		context = application.getApplicationContext();
		m_SmartRecord = application.getDbHelper();
		m_NotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void saveMessage(NoticeMessage message){
		if(message != null){
			logger.info("保存消息");
			m_Application.addNoticeMessage(message);
			logger.info("读取消息");
			getUnreadState(message.getOt());
			logger.info("发送通知");
			// openIndex is 1 for TYPE_OT_NOTICE and 2 for every other ot, and only the home-page
			// branch of sendNotification reads it. The notification step runs last because
			// sendNotification finds its id by querying unread rows.
			sendNotification(message, message.getOt() == TYPE_OT_NOTICE ? 1 : 2);
		}
	}
	
	/**
	 * An event is posted only for the types that have unread rows, so a type with none gets no
	 * event here.
	 */
	public void getAllUnreadState(){
		getUnreadState(TYPE_OT_NOTICE);
		getUnreadState(TYPE_OT_ATTEND);
		getUnreadState(TYPE_OT_LEAVE);
	}
	
	public void getUnreadState(int ot) {
		logger.info("getUnreadState");
		List<NoticeMessage> unreadMessages = m_SmartRecord
				.findAllByWhere(NoticeMessage.class, "ot="+ ot +" AND state=0");
		// A null or empty result posts nothing; listeners are only told of a positive count.
		if(unreadMessages != null && unreadMessages.size() > 0){
			logger.info("EnventUnreadState"+unreadMessages.size());
			EventBus.getDefault().post(new EventUnreadState(ot, true, unreadMessages.size()));
		}
	}
	
	/**
	 * Sorting by id DESC picks the newest unread match. For example, with unread rows 5 and 9 for
	 * the same ot and oi, the result is 9. The method returns 0 when nothing matches.
	 */
	public int getNoticeMessage(int ot,long oi) {
		logger.info("getNoticeMessage");
		int id = 0;
		List<NoticeMessage> mlistNoticeMessage = m_SmartRecord
				.findAllByWhere(NoticeMessage.class, "ot="+ ot +" AND oi="+oi+" AND state=0", "id DESC");
		if(mlistNoticeMessage != null && mlistNoticeMessage.size() > 0){
			id = mlistNoticeMessage.get(0).getId();
		}
		return id;
	}
	
	public void updateUnreadState(int ot){
		logger.info("updateUnreadState");
		// Every row of this ot is set to state=1, whatever its oi, and then the event reports
		// false with a count of 0.
		m_SmartRecord.update(NoticeMessage.class, "state=1", "ot="+ot);
		EventBus.getDefault().post(new EventUnreadState(ot, false, 0));
	}
	
	/**
	 * Only logs; it queries and posts nothing.
	 */
	public void getDiscoverUnreadState() {
		
		logger.info("getDiscoverUnreadState");

	}
	
	public void sendNotification(NoticeMessage message, int openIndex) {
		// A message id of 0 means no unread match, and then no notification is shown.
		int messageId = getNoticeMessage(message.getOt(),message.getOi());
		
        Intent resultIntent = new Intent();
        
        String url_gift = m_Application.getUrl_userGift();
        String webserver_url = m_Application.getWebServerUrl();
		// With no gift URL, the links below begin at the web server URL.
		if (StringUtils.NotEmpty(url_gift)) {
			// 只保留礼物地址的协议、主机和端口
			URI giftUri = getIP(url_gift);
			if(giftUri != null && StringUtils.NotEmpty(giftUri.toString())){
				webserver_url = giftUri.toString();
			}else{
				webserver_url = m_Application.getWebServerUrl();
			}
		}
		
        switch (message.getOt()) {
        // For ot 111 the gift id comes from presentid, and only a positive presentid points the
        // intent at the gift page.
        case 111:
        	if(message.getPresentid()>0){
        	resultIntent.setClass(context, WebViewer.class);
        	resultIntent.putExtra("WEBVIEW.TITLE", "礼物详情");
        	resultIntent.putExtra("WEBVIEW.MESSAGEID", messageId);
        	resultIntent.putExtra("WEBVIEW.URL", webserver_url+"/txjymobile/#/container/giftdetail/"+message.getPresentid());

        	logger.info("[url]"+webserver_url+"/txjymobile/#/container/giftdetail/"+message.getPresentid());
        	}
        	break;
        // For these two gift types the gift id is taken from oi instead.
        case TYPE_OT_GIFTN:
        case TYPE_OT_GIFTM:
        	if(message.getOi()>0){
        		resultIntent.setClass(context, WebViewer.class);
            	resultIntent.putExtra("WEBVIEW.TITLE", "礼物详情");
            	resultIntent.putExtra("WEBVIEW.MESSAGEID", messageId);
            	resultIntent.putExtra("WEBVIEW.URL", webserver_url+"/txjymobile/#/container/giftdetail/"+message.getOi());
        	}
        	break;
        default:
        	// FLAG_ACTIVITY_CLEAR_TOP brings an existing home page to the front and closes the
        	// activities above it.
        	resultIntent.setClass(context, THomePageActivity.class);
        	resultIntent.putExtra("openIndex", openIndex);
        	resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	break;
        }
        
		// The message id is the request code, so each notification keeps its own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes the extras of a repeat for the same message.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, messageId,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.mipmap.push_small)
				.setContentTitle(message.getHead())
				.setContentText(message.getMsg())
				.setContentIntent(resultPendingIntent);
		Notification notif = mBuilder.build();
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		if(messageId > 0){
			// A newer unread message for the same ot and oi has a larger id, so it gets its own
			// notification slot.
			m_NotifyManager.notify(messageId, notif);
		}
	}
	
	private URI getIP(String url){
		URI uri = null;
		try {
			uri = new URI(url);

			uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
					uri.getPort(), null, null, null);
		} catch (Throwable e) {
			uri = null;
		}
		return uri;
	}
}
