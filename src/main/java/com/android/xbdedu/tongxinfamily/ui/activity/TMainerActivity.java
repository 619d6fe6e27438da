/*
 * Startup screen that checks the server for a newer app version, can download and verify an update
 * package, and then either logs on automatically or opens the logon screen. post() starts the
 * version check. A newer version code opens an update dialog. Any other result goes to procNext(),
 * which decides between auto-logon and the logon screen. Auto-logon is a chain over EventBus: each
 * request event posted here gets a matching response in an onEventMainThread handler, and that
 * handler posts the next request. A failure at any step sends the user to TUserLogonActivity. The
 * fields ver and lastPercent are shared between the dialogs, the permission callbacks and the
 * download callbacks.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.lanratra.android.common.IConfig;
import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.android.fileio.FileIoUtil;
import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.service.MyKidService;
import com.android.xbdedu.tongxinfamily.util.CustomDialog;
import com.android.xbdedu.tongxinfamily.util.FileIntent;
import com.lanratra.android.common.event.EventGeTuiClientIdReq;
import com.lanratra.android.common.event.EventUpdateDispatchReq;
import com.lanratra.android.common.event.EventUpdateDispatchRes;
import com.lanratra.android.common.event.EventUserAuthorizeReq;
import com.lanratra.android.common.event.EventUserAuthorizeRes;
import com.lanratra.android.common.event.EventUserLogonReq;
import com.lanratra.android.common.event.EventUserLogonRes;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.persist.Version;
import com.lanratra.android.common.response.impl.AppUpdateLatest;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartFileCallback;
import com.lanratra.android.common.smarthttp.SmartParams;
import com.lanratra.android.common.ui.utility.CodecUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

public class TMainerActivity extends UBaseActivity implements MyKidConfig {
	Logger logger = LoggerFactory.getLogger(TMainerActivity.class);
	/**
	 * Message code that mhandler acts on; messages with any other code are ignored.
	 */
	private static final int PROGRESS = 0x369;
	/**
	 * Storage permission that is checked before downloading the update, only on SDK levels 23 to
	 * 28.
	 */
	private static final String[] perm_write = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	private MyKidApplication m_application;
	private SmartClient m_smartclient;
	private User m_user;
	private CustomDialog dialog_checkversion;
	private CustomDialog dialog_progress;
	private TextView tv_updataprogress_msg;
	private ProgressBar pb_updataprogress;
	private String[] main_perms = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	/**
	 * Same set as main_perms but without WRITE_EXTERNAL_STORAGE.
	 */
	private String[] main_perms_Q = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	/**
	 * Last percentage sent to mhandler, so each even value is posted once instead of on every
	 * progress tick.
	 */
	private int lastPercent = 0;

	/**
	 * Built with no arguments during activity creation, so it runs on the creating thread's
	 * looper. It needs tv_updataprogress_msg, which showupdataProgress() assigns before any
	 * download starts.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PROGRESS) {
				tv_updataprogress_msg.setText("完成" + msg.obj + "%");
			}
		}
	};

	/**
	 * Latest version from the server, kept so onPermissionsGranted() can start the download after
	 * the permission prompt returns.
	 */
	Version ver;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		this.init(R.layout.activity_main);
		m_application = (MyKidApplication) this.getApplication();
		m_smartclient = new SmartClient(m_application);
		this.initSystemBar(R.color.public_bg_color);
		// Registration lets the onEventMainThread handlers receive the logon chain responses;
		// destroy() unregisters.
		EventBus.getDefault().register(this);
	}

	@Override
	public void find() {

	}

	@Override
	public void bind() {

	}

	@Override
	public void rend() {

	}

	@Override
	public void post() {
		// The version check runs first; every path out of it ends in procNext() or in installing
		// the package.
		procCheckVer();
		Intent serviceIntent = new Intent(ACTION_SERVICE_MESSAGE, null, this, MyKidService.class);
		startService(serviceIntent);// 拉起服务。name值与service的一致
	}

	@Override
	public void destroy() {
		EventBus.getDefault().unregister(this);
	}
	@Override
	protected  void onResume(){
		super.onResume();
		Intent serviceIntent = new Intent(ACTION_SERVICE_MESSAGE);
		// Broadcasts the service action on every resume, in addition to the explicit start in
		// post().
		this.sendBroadcast(serviceIntent);

	}

	// 升级判断
	private void procCheckVer() {

		// Query for the latest release, sent with the app type and the installed version code.
		SmartParams params = new SmartParams();
		params.put("apptype", m_application.getAppType());
		params.put("appvercode", m_application.getAppVerCode());
		params.put("ostype", "android");
		// OS version is sent as a fixed 1, not the device's SDK level.
		params.put("osvercode", 1);

		String url = m_application.getApisServerURL() + "/app/update/latest";

		// Only a strictly greater version code triggers the update dialog. For example, server 12
		// against installed 11 shows the dialog, while 11 against 11 goes to procNext(). A null
		// payload or a request failure also continues to procNext(), so startup is not blocked.
		m_smartclient.get(url, params, new SmartCallback<AppUpdateLatest>() {
			@Override
			public void onSuccess(int statusCode, AppUpdateLatest result) {
				if (result.getData() != null) {
					ver = result.getData();
					if (ver != null) {
						int newvercode = ver.getAppvercode();
						int curvercode = m_application.getAppVerCode();
						if (newvercode > curvercode) {
							procNewVerUpdate(ver);
						} else {
								procNext();
						}
					} else {
						procNext();
					}
				} else {
					procNext();
				}
			}

			@Override
			public void onFailure(int statusCode, String message) {
				logger.error("failure : " + statusCode + "," + message);
				procNext();
			}

		}, AppUpdateLatest.class, false, false);
	}

	/**
	 * The dialog text is the version name, the build code and the server description. The dialog
	 * cannot be cancelled or dismissed by touching outside, so the user must press one of its two
	 * buttons.
	 */
	private void procNewVerUpdate(final Version ver) {
		StringBuffer sb = new StringBuffer();
		sb.append("发现新版本: v ");
		sb.append(ver.getAppvername());
		sb.append(" (build ");
		sb.append(ver.getAppvercode());
		sb.append("), 是否更新?");
		sb.append("\n" + ver.getDescription());
		dialog_checkversion = new CustomDialog(TMainerActivity.this,
				R.style.cDialog);
		dialog_checkversion.setContentView(R.layout.dialog_checkversion);
		TextView tv_version_msg = (TextView) dialog_checkversion
				.findViewById(R.id.tv_version_msg);
		Button bt_version_cancel = (Button) dialog_checkversion
				.findViewById(R.id.bt_version_cancel);
		Button bt_version_updata = (Button) dialog_checkversion
				.findViewById(R.id.bt_version_updata);
		dialog_checkversion.setCancelable(false);
		dialog_checkversion.setCanceledOnTouchOutside(false);

		tv_version_msg.setText(sb.toString());

		bt_version_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining the update continues the normal startup path.
				procNext();
				dialog_checkversion.dismiss();
			}
		});

		bt_version_updata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_checkversion.dismiss();

				// Below SDK 23 and from SDK 29 up, the download starts at once. On 23 to 28
				// without storage permission, a request is made with code 7, and the answer
				// arrives in onPermissionsGranted() or onPermissionsDenied().
				if (Build.VERSION.SDK_INT >= 23) {
					if(Build.VERSION.SDK_INT>=29){
						showupdataProgress();
						procDownloadFile(ver);
					}else {
						if (!EasyPermissions.hasPermissions(TMainerActivity.this, perm_write)) {
							EasyPermissions.requestPermissions(TMainerActivity.this,
									"升级更新需要存储权限。\n需要再请求一次吗？",
									7, perm_write);
						} else {
							showupdataProgress();
							procDownloadFile(ver);
						}
					}
				} else {
					showupdataProgress();
					procDownloadFile(ver);
				}
			}

		});

		dialog_checkversion.show();
	}

	/**
	 * Creates the progress dialog and its views but does not show it. procDownloadFile() shows it,
	 * so this must be called first, or dialog_progress and the progress views are unset.
	 */
	private void showupdataProgress() {
		dialog_progress = new CustomDialog(TMainerActivity.this,
				R.style.cDialog);
		dialog_progress.setContentView(R.layout.dialog_updata_progress);
		dialog_progress.setCancelable(false);
		dialog_progress.setCanceledOnTouchOutside(false);
		tv_updataprogress_msg = (TextView) dialog_progress
				.findViewById(R.id.tv_updataprogress_msg);
		pb_updataprogress = (ProgressBar) dialog_progress
				.findViewById(R.id.pb_updataprogress);
		tv_updataprogress_msg.setText("完成0%");
	}

	private void procDownloadFile(Version ver) {

		dialog_progress.show();

		// The file name combines app type and version code. For example, app type T and code 12
		// give zuv-T-12.apk in the update folder.
		String path = m_application.getStoragePath(UPDATE_PATH);
		String name = "zuv-" + m_application.getAppType() + "-"
				+ ver.getAppvercode() + ".apk";

		FileIoUtil.makeFolder(path);
		final File file = new File(path, name);

		final String md5 = ver.getFilemd5();
		String url = ver.getAppurl();

		logger.info("URL: " + url + ", File: " + file.getPath());

		m_smartclient.file(url, file, new SmartFileCallback() {
			// Total size reported by onLength(); it is the divisor for the percentage in
			// onProgress().
			private long length = 0;

			@Override
			public void onFailure(String message) {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();

				dialog_progress.dismiss();

				// A failed download shows the message and then continues startup as if no update
				// were offered.
				procNext();

			}

			@Override
			public void onSuccess(File result) {

				dialog_progress.dismiss();

				if (result == null || !file.exists())
					return;

				String apkmd5 = CodecUtils.md5(file);
				logger.info("apkmd5 : " + apkmd5);
				logger.info("md5 : " + md5);

				// The install intent is launched only when the server supplied a non-empty MD5 and
				// it matches the downloaded file's MD5, ignoring case. Otherwise the user is told
				// the file is damaged and startup continues.
				if (StringUtils.NotEmpty(md5) && md5.equalsIgnoreCase(apkmd5)) {
					startActivity(FileIntent.getInstallIntent(
							TMainerActivity.this, result));
				} else {
					TMainerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TMainerActivity.this, "文件有损坏,请重新下载！",
									Toast.LENGTH_SHORT).show();
							procNext();
						}
					});
				}
			}

			@Override
			public void onLength(long length) {

				// The byte count is cast to int for the progress bar maximum; onProgress() casts
				// the same way, so bar values stay on one scale.
				pb_updataprogress.setMax((int) length);
				this.length = length;
			}

			@Override
			public void onProgress(long size) {
				pb_updataprogress.setProgress((int) size);
				// Example: 3,000 of 10,000 bytes gives 30. Since 30 is even and differs from
				// lastPercent, it is posted. Odd values such as 31 are never posted.
				long percent = (size * 100) / length;
				if (percent % 2 == 0 && lastPercent != (int) percent) {
					mhandler.obtainMessage(PROGRESS, (int) percent).sendToTarget();
					lastPercent = (int) percent;
				}
			}
		}, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 611 resumes startup whatever the result code.
		case 611:
			procNext();
			break;
		default:
			break;
		}

	}

	/**
	 * First auto-logon step. On success the same account, password, background and simulate flags
	 * are passed on in an authorize request.
	 */
	public void onEventMainThread(EventUpdateDispatchRes res) {

		int code = res.getResultCode();
		String msg = res.getResultMsg();

		String account = res.getAccount();
		String encpass = res.getEncpass();
		boolean background = res.isBackground();
		boolean simulate = res.isSimulate();

		logger.info("res : " + code);

		if (code == STATUS_SUCCESS) {
			EventBus.getDefault().post(
					new EventUserAuthorizeReq(account, encpass, background,
							simulate, m_application.getUserType()));
		} else {
			showProgress(false);
			Toast.makeText(getApplicationContext(), "登录失败:" + msg,
					Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(TMainerActivity.this,
					TUserLogonActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Second step. The nonce from authorization is forwarded with the push client id into the
	 * logon request.
	 */
	public void onEventMainThread(EventUserAuthorizeRes res) {

		int code = res.getResultCode();
		String msg = res.getResultMsg();

		String account = res.getAccount();
		String encpass = res.getEncpass();
		String nonce = res.getNonce();
		boolean background = res.isBackground();
		boolean simulate = res.isSimulate();

		logger.info("res : " + code);

		if (code == STATUS_SUCCESS) {
			EventBus.getDefault().post(
					new EventUserLogonReq(nonce, account, encpass, background,
							simulate, m_application.getGeTuiClientId(), m_application.getUserType()));
		} else {
			showProgress(false);
			Toast.makeText(getApplicationContext(), "登录失败:" + msg,
					Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(TMainerActivity.this,
					TUserLogonActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Final step. The progress indicator is hidden first. Background logons stop here, so only
	 * foreground logons navigate to another screen.
	 */
	public void onEventMainThread(EventUserLogonRes res) {

		int code = res.getResultCode();
		String msg = res.getResultMsg();
		boolean need = res.isNeedChgPass();

		boolean background = res.isBackground();

		logger.info("res : " + code);

		this.showProgress(false);

		if (background)
			return;

		if (code == STATUS_SUCCESS) {

			// The push client id is re-reported when either the token or the client id differs
			// from the last reported pair.
			if (!m_application.getReportedToken().equals(
					m_application.getToken())
					|| !m_application.getReportedClientid().equals(
							m_application.getGeTuiClientId())) {
				EventBus.getDefault().post(
						new EventGeTuiClientIdReq(m_application
								.getGeTuiClientId()));
			}

			m_user = m_application.getLogonUser();

			boolean agree = false;

			if (m_user != null) {
				agree = m_user.isAgreeConvention();
			}

			// A required password change wins. Otherwise a user who has agreed to the convention
			// goes to the home page, and anyone else, including a null user, goes to
			// TConventionActivity.
			Class<?> home = need ? UserInitPassActivity.class
					: (agree ? THomePageActivity.class
							: TConventionActivity.class);

			Intent intent = new Intent(this, home);
			startActivity(intent);
			finish();

		} else {
			showProgress(false);
			Toast.makeText(getApplicationContext(), "登录失败:" + msg,
					Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(TMainerActivity.this,
					TUserLogonActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Auto-logon needs a stored user with the auto-login flag. Simulated users get
	 * IConfig.USER_ACCOUNT_MARGIK appended to the account before the chain starts.
	 */
	private void procNext() {

		m_user = m_application.getLogonUser();

		boolean autologon = (m_user != null && m_user.isAutoLogin());

		if (autologon) {
			String account = m_user.getUserAccount();
			if (m_user.isSimulate())
				account += IConfig.USER_ACCOUNT_MARGIK;
			EventBus.getDefault().post(
					new EventUpdateDispatchReq(account, m_user
							.getUserEncpass(), m_application.getUserType()));
		} else {
			// Without auto-logon, the logon screen opens after one second. The task cancels its
			// own Timer so the timer thread does not stay alive.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					Intent intent = new Intent(TMainerActivity.this,
							TUserLogonActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000); // 延时1秒
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		super.onPermissionsDenied(requestCode, perms);
		logger.info("onPermissionsDenied" + requestCode);
		procNext();
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Uses the version saved by procCheckVer(); without it there is nothing to download, so
		// startup continues instead.
		super.onPermissionsGranted(requestCode, perms);
		logger.info("onPermissionsGranted" + requestCode);

		if (ver != null) {
			showupdataProgress();
			procDownloadFile(ver);
		} else {
			toast("非法的版本信息");
			procNext();
		}
	}
}
