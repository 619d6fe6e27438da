/*
 * A photo picker that shows device images from MediaStore in a grid whose first cell opens the
 * camera. rend() reads maxCount, seeds the list with an empty-string placeholder at index 0,
 * builds CameraAlbumAdapter with the shared handler and starts getImages(). getImages queries on a
 * worker thread and posts SCAN_OK to mHandler, which replaces the adapter data. Selections live in
 * the application's getSysImgsChoosed list; the adapter signals changes through handler so that
 * changBottomButtonState can refresh the count and the preview button. A photo taken in
 * CameraActivity comes back as RESULT_OK and triggers a rescan.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.android.ui.ViewStack;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.ui.adapter.CameraAlbumAdapter;
import com.android.xbdedu.tongxinfamily.util.UIProgressUtil;
import com.lanratra.android.common.event.EventUploadFileRes;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 发布相册相片选择
 */
public class CameraAlbumActivity extends UBaseActivity implements MyKidConfig {
	/**
	 * An alias for the activity, so the anonymous listeners and the thread can pass a Context
	 * without qualifying this.
	 */
	private Context context = this;
	private GridView gv_cameraalbum_images;
	private TextView tv_cameraalbum_checkcount, tv_cameraalbum_preview;
	private LinearLayout ll_cameraalbum_complete;

	private MyKidApplication m_application;

	/**
	 * Set to the path of the most recently long-pressed image; position 0 never sets it.
	 */
	private String img;
	private List<String> imagesList;

	private CameraAlbumAdapter madapter;

	/**
	 * Taken from the launching intent in rend(), with 0 when absent, and passed on to the adapter
	 * and the system album screen.
	 */
	private int maxCount = 0;
	
	private DisplayImageOptions options;
	/**
	 * 底部按钮点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_cameraalbum_preview:
				Intent intent = new Intent(context, CameraPreviewImageBrowserActivity.class);
				// With FLAG_ACTIVITY_NO_HISTORY, the preview browser is dropped from the back
				// stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				break;
			case R.id.ll_cameraalbum_complete:

				Intent intent_complete = new Intent();
				// Neither Complete nor Back puts data in the intent; the chosen images are held in
				// the application's selection list.
				setResult(RESULT_OK, intent_complete);
				finish();
				break;
			case R.id.main_title_bar_left_txt:

				Intent intent_back = new Intent();
				setResult(RESULT_OK, intent_back);
				finish();
				break;
			case R.id.main_title_bar_right_txt:
				// 判断手机版本
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					if (!EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						EasyPermissions.requestPermissions(CameraAlbumActivity.this, "请打开 存储 权限，否则无法使用该功能。\n需要再请求一次吗？", 5, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						break;
					}
				}
				Intent intent_chooser = new Intent(context, CameraAlbumSystemAlbumActivity.class);
				// Forwards the selection limit so the system album can apply the same maximum.
				intent_chooser.putExtra("maxCount", maxCount);
				startActivity(intent_chooser);
				break;
			}

		}
	};
	/**
	 * GridView点击事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// 第一项为拍照入口
			if (position == 0) {
				//检测是否有摄像头权限
				boolean cameraPermission = EasyPermissions.hasPermissions(CameraAlbumActivity.this, Manifest.permission.CAMERA);
				//判断是否手机有此权限
				if (cameraPermission) {
					//判断摄像头能否打开
					if(CameraAlbumActivity.cameraIsCanUse()) {
						Intent intent = new Intent();
						intent.setClass(context, CameraActivity.class);
						// cameraIsCanUse() actually opens the camera, which catches devices that
						// refuse it even though the permission is granted. Request code CRCA_REQUESTCODE
						// matches onActivityResult, which rescans on RESULT_OK.
						startActivityForResult(intent, CRCA_REQUESTCODE);
					}else {
						Toast.makeText(CameraAlbumActivity.this,"请打开手机摄像头权限",Toast.LENGTH_SHORT).show();
					}
					
				} else {
					EasyPermissions.requestPermissions(CameraAlbumActivity.this, "请打开 相机 权限，否则无法使用该功能。\n需要再请求一次吗？", 1, Manifest.permission.CAMERA);
				}
			} else {
				Intent intent = new Intent(CameraAlbumActivity.this, CameraImgShowActivity.class);
				// Positions from 1 onward hold file paths; position 0 is the "" camera placeholder
				// handled above.
				intent.putExtra("img", (String) parent.getItemAtPosition(position));
				startActivity(intent);
			}
		}
	};
	/**
	 * GridView长按事件
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning true consumes the long press, including at position 0, so no item click
			// follows it.
			if (position != 0) {
				img = (String) parent.getItemAtPosition(position);

				logger.info("img=" + img);
			}
			return true;
		}
	};

	/**
	 * Passed to the adapter; every message, whatever its what, refreshes the bottom bar.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			changBottomButtonState();
		}

	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		init(R.layout.activity_classringcameraalbum);

		m_application = (MyKidApplication) getApplication();
		
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.icon_default_hp)
				.showImageForEmptyUri(R.mipmap.icon_default_hp)
				.showImageOnFail(R.mipmap.icon_default_hp)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
	}

	@Override
	public void find() {
		gv_cameraalbum_images = (GridView) findViewById(R.id.gv_cameraalbum_images);
		tv_cameraalbum_checkcount = (TextView) findViewById(R.id.tv_cameraalbum_checkcount);
		tv_cameraalbum_preview = (TextView) findViewById(R.id.tv_cameraalbum_preview);
		ll_cameraalbum_complete = (LinearLayout) findViewById(R.id.ll_cameraalbum_complete);
	}

	@Override
	public void bind() {
		gv_cameraalbum_images.setOnItemClickListener(onItemClickListener);
		gv_cameraalbum_images.setOnItemLongClickListener(onItemLongClickListener);
		tv_cameraalbum_preview.setOnClickListener(listener);
		ll_cameraalbum_complete.setOnClickListener(listener);
	}

	@Override
	public void destroy() {
	
	}

	@Override
	public void post() {

	}

	@Override
	public void rend() {
		setCenterTitle(R.string.cameraalbum);
		setLeftImage(R.mipmap.ic_main_title_back);
		setLeftTitle(getString(R.string.label_action_mainbar_back), listener);
		setRightTitle("系统相册", listener);
		// Read before the adapter is built, because the adapter receives the limit in its
		// constructor.
		maxCount = getIntent().getIntExtra("maxCount", 0);
		imagesList = new ArrayList<>();
		// The placeholder puts the camera cell in the grid before the scan finishes, or at all if
		// storage is not mounted.
		imagesList.add(0, "");

		madapter = new CameraAlbumAdapter(context, m_application, handler, imagesList, maxCount);

		gv_cameraalbum_images.setAdapter(madapter);

		getImages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Selection state is shared through the application, and screens opened from here may have
		// changed it, so the grid and bottom bar are redrawn on every resume.
		madapter.notifyDataSetChanged();
		changBottomButtonState();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				// 关闭进度条
				UIProgressUtil.cancelProgress();
				// Swaps in the scanned list, which already starts with the placeholder, replacing
				// the list given to the adapter in rend().
				imagesList = (List<String>) msg.obj;
				madapter.replaceAll(imagesList);
				madapter.notifyDataSetChanged();
				break;
			}
		}
	};

	private static final int SCAN_OK = 1;

	/**
	 * 获取sd卡图片
	 */
	private void getImages() {

		// 判断sd卡是否存在
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Returns before any scan, so the grid keeps only the camera placeholder.
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// 显示进度条
		UIProgressUtil.showProgress(context, "正在扫描中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// Uses the ViewStack's current activity for the resolver instead of this activity.
				ContentResolver mContentResolver = ViewStack.instance().currentActivity().getContentResolver();
				String selection = "mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? ";
				// Both letter cases are listed because the = comparison on mime_type is
				// case-sensitive.
				String[] selectionArgs = { "image/jpeg", "image/png", "image/jpg", "image/JPEG", "image/PNG", "image/JPG" };
				// Newest images come first; date_modified DESC orders by modification time.
				String sortOrder = "date_modified DESC";
				// 只查询jpeg和png的图片

				Cursor mCursor = mContentResolver.query(mImageUri, null, selection, selectionArgs, sortOrder);

				// Each scan builds its own list on this background thread and hands it to the main
				// thread with SCAN_OK. The placeholder is inserted at index 0 after the loop, so it
				// always stays ahead of the newest image.
				List<String> scanned = new ArrayList<String>();
				while (mCursor.moveToNext()) {

					// 获取图片的路径
					String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					scanned.add(path);
				}

				scanned.add(0, "");
				mCursor.close();

				// 通知Handler扫描图片完成
				mHandler.obtainMessage(SCAN_OK, scanned).sendToTarget();

			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CRCA_REQUESTCODE:
			if (RESULT_OK == resultCode) {
				// Any other result code, including CameraActivity's 2169, leaves the grid as it
				// is.
				getImages();
			}
			break;

		default:
			break;
		}
	}

	// 新改变底部按钮颜色
	private void changBottomButtonState() {
		// With 0 selected the preview button is disabled and greyed; with 1 or more it is enabled
		// and shown in black.
		int count = m_application.getSysImgsChoosed().size();
		if (count > 0) {
			tv_cameraalbum_preview.setEnabled(true);
			tv_cameraalbum_preview.setTextColor(getResources().getColor(R.color.preview_black_txtcolor));
		} else {
			tv_cameraalbum_preview.setEnabled(false);
			tv_cameraalbum_preview.setTextColor(getResources().getColor(R.color.preview_grey_txtcolor));
		}
		tv_cameraalbum_checkcount.setText(String.valueOf(m_application.getSysImgsChoosed().size()));
	}

	public void onEventMainThread(EventUploadFileRes res) {
		// Shows a toast only when the upload result code equals STATUS_SUCCESS; other results are
		// ignored.
		if(res.getResultCode() == STATUS_SUCCESS){ 
			Toast.makeText(context, "写入完成",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 判断摄像头能否打开
	 * @return
	 */
	public static boolean cameraIsCanUse() {
	    // Opens the default camera and writes its parameters back to test that it really works.
	    // Any exception, including a null return from Camera.open() when no camera is available,
	    // makes the result false. The camera is released afterwards so CameraActivity can open it.
	    boolean isCanUse = true;
	    Camera mCamera = null;
	    try {
	        mCamera = Camera.open();
	        Camera.Parameters mParameters = mCamera.getParameters();
	        mCamera.setParameters(mParameters);
	    } catch (Exception e) {
	        isCanUse = false;
	    }

	    if (mCamera != null) {
	        try {
	            mCamera.release();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    return isCanUse;
	}
}
