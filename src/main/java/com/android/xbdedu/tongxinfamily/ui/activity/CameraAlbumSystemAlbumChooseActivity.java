/*
 * Shows the images of one album in a grid and lets the user open any of them. rend reads the
 * ImageFolder (extra "data") and maxCount from the intent and builds a CameraAlbumChooserAdapter
 * over an empty list. post then calls getImages, which queries the MediaStore on a worker thread
 * and sends SCAN_OK to mHandler, and mHandler gives the collected paths to the adapter. post
 * therefore depends on rend having set imageFloder and madapter. Tapping a cell opens
 * CameraImgShowActivity with that image's path.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.android.ui.ViewStack;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.ui.adapter.CameraAlbumChooserAdapter;
import com.android.xbdedu.tongxinfamily.util.UIProgressUtil;
import com.lanratra.android.common.persist.ImageFolder;
import com.lanratra.android.common.ui.utility.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * 相册选图类
  *
  */
public class CameraAlbumSystemAlbumChooseActivity extends UBaseActivity {
    
    private static final Logger logger = LoggerFactory.getLogger(CameraAlbumSystemAlbumChooseActivity.class);
    
    private CameraAlbumChooserAdapter madapter;
    
    private MyKidApplication m_application;
    
    private TextView tv_imgs_confirm;
    
    private List<String> imagesList;
    
    private GridView gv_imgs;
    
    /**
     * Limit from the launching intent, 0 when absent; only passed on to the adapter.
     */
    private int maxCount = 0;
    
    /**
     *  图片文件夹实体类
     */
    private ImageFolder imageFloder;
    
    /**
     * 图片扫描标志
     */
    private static final int SCAN_OK = 1;
    
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_imgs_chooser);
        m_application = (MyKidApplication) getApplication();
    }
    
    @Override
    public void find() {
        gv_imgs = (GridView) getView(R.id.gv_imgs);
        tv_imgs_confirm = (TextView) getView(R.id.tv_imgs_confirm);
        
    }
    
    @Override
    public void bind() {
        tv_imgs_confirm.setOnClickListener(onClickListener);
        gv_imgs.setOnItemClickListener(onItemClickListener);
    }
    
    @Override
    public void rend() {
        showTitleBar(true);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);
        setLeftTitle(getString(R.string.label_action_mainbar_back), onClickListener);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Without the "data" extra imageFloder stays null and the title falls back to the
            // generic album label.
            if (bundle != null && bundle.getSerializable("data") != null) {
                imageFloder = (ImageFolder) bundle.getSerializable("data");
            }
            maxCount = intent.getIntExtra("maxCount", 0);
        }
        setCenterTitle(imageFloder != null && StringUtils.NotEmpty(imageFloder.getName()) ? imageFloder.getName() : "相册");
        imagesList = new ArrayList<String>();
        // The adapter starts on this empty list; the scan results arrive later through replaceAll.
        madapter = new CameraAlbumChooserAdapter(CameraAlbumSystemAlbumChooseActivity.this, m_application, imagesList, maxCount);
        
        gv_imgs.setAdapter(madapter);
        
    }
    
    @Override
    public void post() {
        getImages();
    }
    
    @Override
    public void destroy() {
    }
    
    /**
     * 	事件监听
     * @method onClickListener 
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirm and the back title behave the same way: they close the grid and return to
            // the album list.
            switch (v.getId()) {
                case R.id.tv_imgs_confirm:
                    finish();
                    break;
                case R.id.main_title_bar_left_txt:
                    finish();
                    break;
            }
        }
    };
    
    /**
     * 图片点击
     * @method onItemClickListener 
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(CameraAlbumSystemAlbumChooseActivity.this, CameraImgShowActivity.class);
            // Cells hold path strings, so the item at the position is the image's file path.
            intent.putExtra("img", (String) parent.getItemAtPosition(position));
            startActivity(intent);
        }
    };
    
    /**
     * 代理消息处理
     */
    private Handler mHandler = new Handler() {
        // The handler is created with the no-argument constructor while the activity is built, so
        // it handles messages on that thread. This lets the worker's SCAN_OK update the adapter
        // there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_OK:
                    UIProgressUtil.cancelProgress();
                    
                    // Passes the list the worker thread assigned, not the one the adapter was
                    // built with, since getImages replaces imagesList.
                    madapter.replaceAll(imagesList);
                    madapter.notifyDataSetChanged();
                    break;
            }
            // Runs for every message, so the progress dialog also closes for a what other than
            // SCAN_OK.
            UIProgressUtil.cancelProgress();
        }
    };
    
    /**
     * 从系统相册获取图片
     *
     */
    private void getImages() {
        // When storage is not mounted the method returns here with an empty list and no progress
        // dialog, so the grid stays empty.
        imagesList = new ArrayList<String>();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        UIProgressUtil.showProgress(this, "正在扫描中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                // The worker uses the content resolver of whatever activity ViewStack reports as
                // current.
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver =
                        ViewStack.instance().currentActivity().getContentResolver();
                
                //只查询jpg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or " +
                                MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or " +
                                MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? ",
                        new String[] { "image/jpeg", "image/png", "image/jpg", 
                                "image/JPEG", "image/PNG", "image/JPG" },
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                
                // The query matches six MIME_TYPE values in either case and orders rows by
                // DATE_MODIFIED descending, so the grid shows the most recently modified image
                // first.
                imagesList = new ArrayList<String>();
                
                while (mCursor.moveToNext()) {
                    //获取图片的路径
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Only images directly in the album directory: /sdcard/DCIM takes /sdcard/DCIM/a.jpg,
                    // not /sdcard/DCIM/Camera/a.jpg. Without an album nothing is listed.
                    String albumDir = imageFloder == null ? null : imageFloder.getDir();
                    // getParent works on the path string alone, so the file need not exist, but
                    // another spelling of the same directory does not match.
                    if (albumDir != null && albumDir.equals(new File(path).getParent())) {
                        imagesList.add(path);
                    }
                }
                // The list reaches the UI only through the message, which is sent after the cursor
                // is closed.
                mCursor.close();
                //扫描图片完成,进行赋值更新UI
                mHandler.sendEmptyMessage(SCAN_OK);
            }
        }).start();
    }
}
