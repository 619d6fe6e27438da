/*
 * Turns several system and app broadcasts into a start request for MyKidService. The service's
 * running state is only checked for logging.
 */
package com.android.xbdedu.tongxinfamily.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cc.zuv.android.manager.SrvMan;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.service.MyKidService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyKidReceiver extends BroadcastReceiver implements MyKidConfig {
	private static final Logger logger = LoggerFactory.getLogger(MyKidReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		final String actionname = intent.getAction();
		// Four triggers lead to the same path: the app's own message action, boot completed, user
		// present and a connectivity change; any other action is ignored.
		if(ACTION_SERVICE_MESSAGE.equals(actionname) || Intent.ACTION_BOOT_COMPLETED.equals(actionname) || Intent.ACTION_USER_PRESENT.equals(actionname) || ConnectivityManager.CONNECTIVITY_ACTION.equals(actionname)) {
			SrvMan srvman = new SrvMan(context);
			// This result only goes into the log line below; the start request is sent either way.
			boolean is_deamon_run = srvman.isServiceRunning(MyKidService.class.getName());
			logger.info(context.getPackageName() + "/" + actionname + ":" + is_deamon_run);
			// Explicit intent to MyKidService with the ACTION_SERVICE_MESSAGE action and no data;
			// if the service is already running, it receives another start instead of a second
			// instance.
			context.startService(new Intent(ACTION_SERVICE_MESSAGE, null, context, MyKidService.class));
		}
	}
}
