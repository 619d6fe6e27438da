/*
 * Runs a back-camera capture screen for a profile picture. The user shoots, retakes or saves. A
 * saved shot is compressed into the user image file on a worker thread, then handed to the main
 * thread through a Handler. It is registered with the media scanner and then passed, with the
 * incoming mylogoid and localimageType extras, to ProfileCutPicturesActivity. Two RelativeLayout
 * panels swap between the pre-shot and post-shot controls. Cancel and Back both return result code
 * 2169. The click, zoom and light listeners all call the shared ZuvCamera made in rend without a
 * null check, so it must exist before they fire.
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

import cc.zuv.android.manager.WinMan;
import cc.zuv.android.wspace.hardware.camera.ZuvCamera;
import cc.zuv.android.wspace.hardware.player.ZuvAudioPlayer;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.ui.utility.ImageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileCameraActivity extends UBaseActivity implements
		MyKidConfig, IConfig {

	private final static Logger logger = LoggerFactory.getLogger(ProfileCameraActivity.class);
	private MyKidApplication application;
	private SurfaceView mSurfaceView = null;
	private SeekBar mZoomBar = null;
	private ToggleButton mLightBtn = null;
	private Button mPerformBtn = null;
	private Button mCancelBtn = null;

	private Button mSaveBtn = null;
	private Button mRetalk = null;
	private Button mDuck = null;

	/**
	 * Ids passed from the launching Intent through to the cropping screen; rend overwrites these
	 * defaults, and getStringExtra yields null when the extra is absent while the int falls back
	 * to 0.
	 */
	private String mylogoid = "";
	private int localimageType = 0;

	private RelativeLayout rl_camera_after;
	private RelativeLayout rl_camera_before;
	
	/**
	 * Message code the worker thread posts to mHandler once the compressed image file is written;
	 * obj carries the file path.
	 */
	private static final int USE_PICTURE = 0x170;
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		init(R.layout.activity_profilecamera);
		initSystemBar(R.color.black);// 设置状态栏颜色
		application = (MyKidApplication) getApplication();
	}

	@Override
	public void destroy() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Guarded because the camera object exists only after rend has run.
		if (zuvcamera != null) {
			logger.info("onResume : enable");
			zuvcamera.EnableOrientation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen resets to the shooting panel, so on return the shutter controls show
		// rather than save and retake.
		rendUI(true);
		if (zuvcamera != null) {
			logger.info("onResume : disable");
			zuvcamera.DisableOrientation();
		}
	}
	
	
	
	@Override
	public void find() {
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_profilecamera_preview);
		mZoomBar = (SeekBar) findViewById(R.id.sb_profilecamera_zoom);
		mPerformBtn = (Button) findViewById(R.id.bt_profilecamera_perform);
		mCancelBtn = (Button) findViewById(R.id.bt_profilecamera_cancel);
		mSaveBtn = (Button) findViewById(R.id.bt_profilecamera_save);
		mRetalk = (Button) findViewById(R.id.bt_profilecamera_retalk);
		mDuck = (Button) findViewById(R.id.bt_profilecamera_duck);
		mLightBtn = (ToggleButton) findViewById(R.id.tg_profilecamera_light);

		rl_camera_before = (RelativeLayout) findViewById(R.id.rl_profilecamera_before);
		rl_camera_after = (RelativeLayout) findViewById(R.id.rl_profilecamera_after);
	}

	@Override
	public void bind() {
		mSurfaceView.setOnClickListener(listener);
		mPerformBtn.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		mSaveBtn.setOnClickListener(listener);
		mRetalk.setOnClickListener(listener);
		mDuck.setOnClickListener(listener);

		mZoomBar.setOnSeekBarChangeListener(seekbarlistener);
		mLightBtn.setOnCheckedChangeListener(lightlistener);
	}

	ZuvCamera zuvcamera;

	@Override
	public void rend() {
		mylogoid = getIntent().getStringExtra("mylogoid");
		localimageType = getIntent().getIntExtra("localimageType", 0);
		player = new ZuvAudioPlayer(audiolistener);
		// 适应屏幕尺寸
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// 适应屏幕系统UI尺寸
		int statusHeight = getStatusHeight(ProfileCameraActivity.this);
		int topHeight = getResources().getDimensionPixelSize(R.dimen.main_title_bar_height);
		int bottomHeight = getResources().getDimensionPixelSize(R.dimen.profile_camera_op_height);
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = width;
		lp.height = height - (statusHeight + topHeight + bottomHeight);
		// The preview fills the width and the height left after the status bar, title bar and
		// bottom controls. For example, 1920 - (72 + 96 + 240) = 1512 px.
		mSurfaceView.setLayoutParams(lp);

		// The camera takes single shots (continue mode off) from the back camera at the configured
		// size and quality, then renders into the surface sized just above.
		zuvcamera = new ZuvCamera(ProfileCameraActivity.this, cameralistener);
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
	 * Shows exactly one of the two panels: true for the shooting controls, false for the save and
	 * retake controls shown after a shot.
	 */
	public void rendUI(boolean isBefore) {
		rl_camera_after.setVisibility(isBefore ? View.GONE : View.VISIBLE);
		rl_camera_before.setVisibility(isBefore ? View.VISIBLE : View.GONE);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_profilecamera_perform:
				// The panel switches to the post-shot controls before the picture is requested.
				rendUI(false);
				zuvcamera.takepicture();
				break;
			case R.id.bt_profilecamera_cancel:
				Intent intent = new Intent();
				// Cancel returns 2169 with an empty Intent, the same result the Back key gives.
				ProfileCameraActivity.this.setResult(2169 ,intent);
				finish();
				break;
			case R.id.bt_profilecamera_duck:
				try {
					// If loading the asset fails the exception is only printed, and start is still
					// called.
					player.prepare(getAssets(), "duck.wav");
				} catch (Exception e) {
					e.printStackTrace();
				}
				player.start();
				break;
			case R.id.bt_profilecamera_retalk:
				// Retake restarts the preview and returns to the shooting panel.
				zuvcamera.restart();
				rendUI(true);
				break;
			// 保存图片
			case R.id.bt_profilecamera_save:
				// The progress indicator stays up until onSaveBitmap hides it.
				ProfileCameraActivity.this.showProgress(true);
				zuvcamera.save();
				break;
			}
		}
	};
	SeekBar.OnSeekBarChangeListener seekbarlistener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// progress runs from 0 up to the maximum set in onSetMaxZoom and goes straight to the
			// camera as the zoom level.
			zuvcamera.zoom(progress);
		}
	};
	CompoundButton.OnCheckedChangeListener lightlistener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Setting the same state again does not re-fire this listener, since CompoundButton
			// notifies only on a change; the torch then follows the toggle.
			mLightBtn.setChecked(isChecked);
			zuvcamera.light(isChecked);
		}
	};

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is tied to
	 * the main looper and handleMessage starts the scanner notifier on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case USE_PICTURE:
				final String  imageurl = (String) msg.obj;
				new MediaScannerNotifier(imageurl);
				break;
			default:
				break;
			}
		}
	};
	ZuvCamera.ZuvCameraListener cameralistener = new ZuvCamera.ZuvCameraListener() {
		// 获取最大变焦值
		@Override
		public void onSetMaxZoom(int size) {
			// Sets the seek bar range so zoom progress cannot pass the camera's maximum.
			mZoomBar.setMax(size);
		}

		@Override
		public boolean onSaveBitmap(final Bitmap bitmap) {
			// Hides the progress shown by the save button before the slower compression begins.
			ProfileCameraActivity.this.showProgress(false);

			new Thread(){
				@Override
				public void run() {
					final String  imageurl = application.getUserImageFilePath();
					// Compression runs off the UI thread into the application's user image path,
					// bounded by 1920 by 1080 and IMAGE_COMPRESS_MAX_SIZE; on failure nothing is
					// posted, so the screen stays open with no next step.
					boolean retcompress =ImageUtils.compress(bitmap, imageurl, 1920, 1080, IMAGE_COMPRESS_MAX_SIZE);
					if(retcompress){
						mHandler.obtainMessage(USE_PICTURE, imageurl).sendToTarget();
					}
				}
			}.start();
			
			return true;
		}

		@Override
		public int getRatation() {
			WindowManager wm = (WindowManager) ProfileCameraActivity.this
					.getSystemService(Context.WINDOW_SERVICE);
			// Returns the display's rotation constant, one of Surface.ROTATION_0 through
			// ROTATION_270.
			return wm.getDefaultDisplay().getRotation();
		}
	};

	ZuvAudioPlayer player;
	
	/**
	 * Every callback is empty, so playback events are ignored.
	 */
	ZuvAudioPlayer.Listener audiolistener = new ZuvAudioPlayer.Listener() {
			@Override
			public void onPrepared() {
			
			}
			
			@Override
			public void onCompleted() {
		
			}
			
			@Override
			public void onErrored() {

			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStop() {
				
				
			}
			
			@Override
			public void onPause() {
				
			}
			
			@Override
			public void onResume() {
				
				
			}
		};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware camera key takes a shot just like the perform button and consumes the
		// event.
		if (keyCode == KeyEvent.KEYCODE_CAMERA)// 照相
		{
			rendUI(false);
			zuvcamera.takepicture();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK){// 这里重写返回键
			Intent intent = new Intent();
			ProfileCameraActivity.this.setResult(2169 ,intent);
			finish();
		 }
		// Other keys, and Back after finish has been called, still go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This reads the status bar height through reflection on an internal resource class. Any
	 * failure is caught and the height comes from the public resource name instead.
	 */
	private int getStatusHeight(Context context) {
		// The -1 is replaced on both the reflection path and the fallback path.
		int statusHeight = -1;
		try {
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			int resId = Integer.parseInt(
					clazz.getField("status_bar_height").get(object).toString());
			statusHeight = context.getResources().getDimensionPixelSize(resId);
		} catch (Exception e) {
			e.printStackTrace();
			statusHeight = new WinMan(context).getStatusHeight();
		}
		return statusHeight;
	}
	
	
	/**
	 * Carries a written image file on to the cropping screen. Constructing it connects to the
	 * media scanner, the scan starts only once the connection is up, and the next activity
	 * launches when the scan completes.
	 */
	public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
		MediaScannerConnection mediaScannerConnection;
		String imageurl;

		MediaScannerNotifier(String imageurl) {
			this.imageurl = imageurl;
			mediaScannerConnection = new MediaScannerConnection(
					ProfileCameraActivity.this, this);
			mediaScannerConnection.connect();
		}

		public void onMediaScannerConnected() {
			mediaScannerConnection.scanFile(imageurl, "image/jpg");
		}

		public void onScanCompleted(String path, Uri uri) {
			mediaScannerConnection.disconnect();
			// After disconnecting, the ids and the file path go to the cropping screen and this
			// camera screen closes.
			Intent intent = new Intent(ProfileCameraActivity.this, ProfileCutPicturesActivity.class);
			intent.putExtra("mylogoid", mylogoid);
			intent.putExtra("localimageType", localimageType);
			intent.putExtra("localimageUrl", imageurl);
			ProfileCameraActivity.this.startActivity(intent);
			ProfileCameraActivity.this.finish();
		}

	}

}
