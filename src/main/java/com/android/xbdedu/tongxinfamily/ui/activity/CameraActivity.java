/*
 * A back-camera capture screen that returns the saved photo's path to the caller. rend() sizes the
 * preview surface and configures ZuvCamera, and the shutter button or hardware camera key takes a
 * picture and swaps the preview bar for the save/retake bar through rendUI. Save makes ZuvCamera
 * deliver a Bitmap to cameralistener.onSaveBitmap, which compresses it on a worker thread into the
 * application's user image path. mHandler then starts a MediaScannerNotifier, which scans the
 * file, records it with addSysImg and finishes with RESULT_OK. Cancel and Back finish with result
 * code 2169 instead.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import cc.zuv.android.wspace.hardware.camera.ZuvCamera;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.ui.utility.ImageUtils;

import cc.zuv.android.manager.WinMan;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraActivity extends UBaseActivity implements MyKidConfig, IConfig {
	private static final Logger logger = LoggerFactory.getLogger(CameraActivity.class);

	/**
	 * Assigned only in rend(), so it is null before then; onResume and onPause check for that.
	 */
	private ZuvCamera zuvcamera;
	private SurfaceView mSurfaceView = null;
	private SeekBar mZoomBar = null;
	private ToggleButton mLightBtn = null;
	private Button mPerformBtn = null;
	private Button mCancelBtn = null;
	private Button mSaveBtn = null;
	private Button mRetalk = null;

	/**
	 * rl_camera_before holds the controls shown during preview and rl_camera_after holds the
	 * controls shown after a capture; rendUI keeps exactly one of them visible.
	 */
	private RelativeLayout rl_camera_before, rl_camera_after;

	private MyKidApplication application;
	private User user;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);

		super.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		init(R.layout.activity_camera);

		application = (MyKidApplication) getApplication();
		user = application.getLogonUser();
		initSystemBar(R.color.black);
	}

	@Override
	public void destroy() {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (zuvcamera != null) {
			logger.info("onResume : enable");
			// Orientation tracking runs only while the activity is in the foreground, paired with
			// DisableOrientation in onPause.
			zuvcamera.EnableOrientation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resetting to the preview bar here means that coming back from a pause shows the shutter
		// controls, not the save/retake bar.
		rendUI(true);
		if (zuvcamera != null) {
			logger.info("onResume : disable");
			zuvcamera.DisableOrientation();
		}
	}

	@Override
	public void find() {
		mSurfaceView = (SurfaceView) this.findViewById(R.id.camera_preview);
		mZoomBar = (SeekBar) this.findViewById(R.id.seekbar_zoom);
		mPerformBtn = (Button) this.findViewById(R.id.camera_perform);
		mCancelBtn = (Button) this.findViewById(R.id.camera_cancel);
		mSaveBtn = (Button) this.findViewById(R.id.camera_save);
		mRetalk = (Button) this.findViewById(R.id.camera_retalk);
		mLightBtn = (ToggleButton) this.findViewById(R.id.camera_light);

		rl_camera_before = (RelativeLayout) this.findViewById(R.id.rl_camera_before);
		rl_camera_after = (RelativeLayout) this.findViewById(R.id.rl_camera_after);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.camera_perform:
				// The bar switches before the capture call, so the save/retake controls are
				// already showing when the picture is taken.
				rendUI(false);
				zuvcamera.takepicture();
				break;

			case R.id.camera_cancel:
				Intent intent = new Intent();
				// CameraAlbumActivity rescans only on RESULT_OK, so this result makes it skip the
				// rescan.
				setResult(2169, intent);
				finish();
				break;

			case R.id.camera_save:
			    // The progress indicator shown here is hidden again in onSaveBitmap when ZuvCamera
			    // hands back the bitmap.
			    showProgress(true);
				zuvcamera.save();
				break;

			case R.id.camera_retalk:
				// Retake restarts the preview and restores the shutter bar, discarding the
				// captured frame without saving.
				zuvcamera.restart();
				rendUI(true);
				break;
			}
		}
	};

	@Override
	public void bind() {
		// The preview's id matches no case in the listener's switch, so a tap on the surface has
		// no effect.
		mSurfaceView.setOnClickListener(listener);
		mPerformBtn.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		mSaveBtn.setOnClickListener(listener);
		mRetalk.setOnClickListener(listener);
		mZoomBar.setOnSeekBarChangeListener(seekbarlistener);
		mLightBtn.setOnCheckedChangeListener(lightlistener);
	}

	SeekBar.OnSeekBarChangeListener seekbarlistener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The progress value is used directly as the zoom level; its range runs from 0 up to
			// the maximum that onSetMaxZoom sets on the bar.
			zuvcamera.zoom(progress);
		}
	};

	CompoundButton.OnCheckedChangeListener lightlistener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
			// Setting the same state again does not re-enter this listener, because CompoundButton
			// notifies only when the state actually changes.
			mLightBtn.setChecked(isChecked);
			zuvcamera.light(isChecked);
		};
	};

	@Override
	public void rend() {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// preview fills the screen minus status bar, title bar and bottom operation bar
		int statusHeight = getStatusHeight(this);
		int topHeight = getResources().getDimensionPixelSize(R.dimen.main_title_bar_height);
		int bottomHeight = getResources().getDimensionPixelSize(R.dimen.profile_camera_op_height);

		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = width;
		// Example: a 1920 px screen with a 72 px status bar, a 144 px title bar and a 200 px op
		// bar leaves 1504 px.
		lp.height = height - (statusHeight + topHeight + bottomHeight);
		mSurfaceView.setLayoutParams(lp);

		// Every setting below is applied before rendView attaches the camera to the surface that
		// was just resized.
		zuvcamera = new ZuvCamera(this, cameralistener);
		zuvcamera.setSize(CAMERA_IMAGE_WIDTH, CAMERA_IMAGE_HEIGHT);

		zuvcamera.setQuality(CAMERA_IMAGE_QUALITY);
		zuvcamera.setContinueMode(false);

		zuvcamera.setBackCamera();

		zuvcamera.rendView(mSurfaceView);
	}

	@Override
	public void post() {
	}

	/**
	 * With start true, the preview bar is visible and the after bar is gone; with false, it is the
	 * other way round.
	 */
	public void rendUI(final boolean start) {
		rl_camera_after.setVisibility(start ? View.GONE:View.VISIBLE);
		rl_camera_before.setVisibility(start ? View.VISIBLE:View.GONE);
	}

	ZuvCamera.ZuvCameraListener cameralistener = new ZuvCamera.ZuvCameraListener() {

		@Override
		public void onSetMaxZoom(int maxzoom) {
			// ZuvCamera reports its maximum zoom here, which bounds the seek bar that drives
			// zoom().
			mZoomBar.setMax(maxzoom);
		}

		@Override
		public boolean onSaveBitmap(final Bitmap bitmap) {
		    showProgress(false);
			// Compression runs off the main thread. mHandler then brings the path back to the main
			// thread, only when compress() succeeds.
			new Thread() {
				@Override
				public void run() {
				    String imgurl = application.getUserImageFilePath();
					if (ImageUtils.compress(bitmap, imgurl, 1920f, 1080f, IMAGE_COMPRESS_MAX_SIZE)) {
						mHandler.obtainMessage(MESSAGE_UPDATE_IMAGE, imgurl).sendToTarget();
					}
				}
			}.start();
			// The return value does not depend on compression, because compression finishes later
			// on the worker thread.
			return true;
		}

		@Override
		public int getRatation() {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Supplies the display rotation as a Surface.ROTATION_* constant, which ZuvCamera uses
			// for orientation.
			return wm.getDefaultDisplay().getRotation();
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is not checked; every message is treated as carrying the compressed image
			// path in obj.
			String imageurl = (String) msg.obj;
			new MediaScannerNotifier(imageurl);
		};
	};

	/**
	 * Its constructor connects to the media scanner. The connect callback scans the file, and the
	 * completion callback disconnects, records the image and closes the screen.
	 */
	public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
		MediaScannerConnection mediaScannerConnection;
		String imageurl;

		MediaScannerNotifier(String imageurl) {
			this.imageurl = imageurl;
			this.mediaScannerConnection = new MediaScannerConnection(CameraActivity.this, this);
			this.mediaScannerConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			this.mediaScannerConnection.scanFile(this.imageurl, "image/jpg");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			this.mediaScannerConnection.disconnect();

			// Records the path held in the field, not the path argument the scanner passes back.
			application.addSysImg(imageurl);

			Intent intent = new Intent();
			// The caller receives an empty intent; the new image reaches it only through the
			// application's image record.
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isused = false;

		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// The hardware camera key shoots directly and consumes the key. Like the perform
			// button, it switches to the save/retake bar first.
			rendUI(false);
			zuvcamera.takepicture();
			isused = true;
		}

		// The Back key finishes the screen but leaves isused false, so super.onKeyDown still
		// handles the key as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(2169, intent);
			finish();
		}

		// Returns true for the camera key and otherwise defers to the superclass.
		return isused || super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the status_bar_height id from com.android.internal.R$dimen by reflection. If any step
	 * throws, the height comes from the public resource name instead.
	 */
	private int getStatusHeight(Context context) {
		int statusHeight = -1;
		try {
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			// The field holds an int resource id; it is read through toString and parsed back to
			// an int.
			int resId = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
			statusHeight = context.getResources().getDimensionPixelSize(resId);
		} catch (Exception e) {
			e.printStackTrace();
			statusHeight = new WinMan(context).getStatusHeight();
		}
		return statusHeight;
	}

	/**
	 * Message code used when posting the compressed image path to mHandler.
	 */
	private static final int MESSAGE_UPDATE_IMAGE = 368;

}
