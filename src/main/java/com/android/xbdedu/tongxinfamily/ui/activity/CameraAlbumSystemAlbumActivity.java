/*
 * Lists the device's image albums from the MediaStore and lets the user open one to pick pictures.
 * rend builds the list adapter and then calls getPhotoThumbnail, which runs synchronously. It
 * walks every external image row, groups the rows by bucket display name into ImageFolder entries
 * in mImageFloders, counts images per album and in total, and hands the folders to the adapter.
 * Tapping an album starts CameraAlbumSystemAlbumChooseActivity with that folder and the maxCount
 * extra this screen received. onResume shows how many images the application currently holds as
 * chosen, and the confirm view and the back title both just finish.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.android.ui.ViewStack;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.util.UIProgressUtil;
import com.lanratra.android.common.persist.ImageFolder;
import com.lanratra.android.common.ui.adapter.ZuvAdapter;
import com.lanratra.android.common.ui.adapter.ZuvViewHolder;
import com.lanratra.android.common.ui.utility.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraAlbumSystemAlbumActivity extends UBaseActivity implements MyKidConfig {
    
    private static final Logger logger = LoggerFactory.getLogger(CameraAlbumSystemAlbumActivity.class);
    
    private ListView lv_dirs;
    private TextView tv_choose_num;
    private TextView tv_confirm;
    
    /**
     * Empty list the adapter is built on; the loaded folders reach the adapter later through
     * replaceAll.
     */
    private List<ImageFolder> items;
    private ZuvAdapter<ImageFolder> adapter;
    private DisplayImageOptions options;
    
    /**
     * Selection limit read from the launching intent in rend, 0 when the extra is absent, and only
     * forwarded to the chooser screen.
     */
    private int maxCount = 0;
    private MyKidApplication  m_application;
    private HashSet<String> mDirPaths  = new HashSet<String>();
    /**
     * Albums in the order they are first met in the cursor, which is sorted by bucket display
     * name. Nothing clears this list, so a second load would append to it.
     */
    private List<ImageFolder> mImageFloders =new ArrayList<ImageFolder>();
    
    /**
     * For a message whose what is 272, repeats the adapter refresh done in getPhotoThumbnail and
     * then closes the progress dialog; messages with any other what are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                case 272:
                    if (mImageFloders != null && !mImageFloders.isEmpty()) {
                        setRightTitle("一共" + totalCount + "张", null);
                        adapter.replaceAll(mImageFloders);
                        adapter.notifyDataSetChanged();
                    }
                    UIProgressUtil.cancelProgress();
                    break;
            }
        }
    };
    
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_imgdir_list);
        m_application = (MyKidApplication) getApplication();
        // Every cover shown with these options falls back to the launcher icon while loading, for
        // an empty URI and on failure, and is cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_launcher) // resource or drawable
            .showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
            .showImageOnFail(R.drawable.ic_launcher)
            .cacheInMemory(true).cacheOnDisk(true)
            .build();
        
        items = new ArrayList<ImageFolder>();
    }
    
    @Override
    public void bind() {
        // tv_confirm is assigned in find, so find has to run before bind.
        tv_confirm.setOnClickListener(new Listener());
    }
    
    @Override
    public void destroy() {
        
    }
    
    @Override
    public void find() {
        lv_dirs = (ListView) findViewById(R.id.lv_imgdir);
        tv_choose_num = (TextView) findViewById(R.id.tv_choose_num);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }
    
    @Override
    public void post() {
        
    }
    
    @Override
    public void rend() {
        showTitleBar(true);
        setLeftImage(R.mipmap.ic_main_title_back, new Listener());
        setLeftTitle(getString(R.string.label_action_mainbar_back), new Listener());
        setCenterTitle("系统相册");
        maxCount = getIntent().getIntExtra("maxCount", 0);
        // The adapter must exist before loadDatas below, because getPhotoThumbnail hands its
        // results straight to it.
        adapter = new ZuvAdapter<ImageFolder>(ViewStack.instance().currentActivity(), items,
                R.layout.activity_imgdir_item) {
            
            @Override
            public void convert(ZuvViewHolder viewholder, ImageFolder item, int position) {
                if (item != null) {
                    // A null or empty folder name shows the generic folder label, and the count is
                    // the per-album tally built in getPhotoThumbnail.
                    viewholder.setText(R.id.tv_dir_name, StringUtils.IsEmpty(item.getName()) ? "文件夹" : item.getName());
                    viewholder.setText(R.id.tv_dir_img_num, item.getCount() + "张");
                    if (StringUtils.NotEmpty(item.getFirstImagePath())) {
                        viewholder.setImageResource(R.id.iv_cover, "file://" + item.getFirstImagePath(), options);
                    }
                }
            }
        };
        
        lv_dirs.setAdapter(adapter);
        lv_dirs.setOnItemClickListener(new Listener());
        loadDatas();
    }
    
    private void loadDatas() {
        getPhotoThumbnail();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The list is re-read each time the screen resumes, for example on return from the
        // chooser, so the count follows the application's current selection. A null list leaves
        // the text unchanged.
        List<String> imgs = m_application.getSysImgsChoosed();
        if (imgs != null) {
            tv_choose_num.setText("选择了" + imgs.size() + "张");
        }
    }
    
    /**
     * Largest single-album image count seen so far.
     */
    private int mPicsSize;
    /**
     * Images across all albums, shown in the right title. Neither this field nor mPicsSize is
     * reset between loads.
     */
    private int totalCount = 0;
    /**
     * Runs the query on the calling thread, between showing and cancelling the progress dialog.
     */
    private void getPhotoThumbnail() {
        
        UIProgressUtil.showProgress(this);
        Cursor cursor = null;
        try {
            // One row per image: the rows are grouped per album (bucket_display_name) here, and
            // each album counts its images. The other columns come from the album's first row.
            String[] columns =
                { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA };
            
            ContentResolver contentResolver = getContentResolver();
            // Sorting by display name sets the order of mImageFloders. The grouping below goes
            // through the map, so it does not depend on the rows being sorted.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            // Keyed by bucket display name, so two directories with the same name share one
            // ImageFolder, and rows whose name is null group together under the null key.
            Map<String, ImageFolder> albums = new HashMap<String, ImageFolder>();
            
            while (cursor.moveToNext()) {
                
                String imageUrl = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                ImageFolder imageFolder = albums.get(album);
                // On an album's first row, that file's parent directory becomes the folder's dir;
                // dirPath stays empty when the file is missing on disk. For rows Camera/a.jpg,
                // Camera/b.jpg and Screenshots/c.png this creates two folders with counts 2 and 1,
                // totalCount 3 and mPicsSize 2.
                if (imageFolder == null) {
                    File file = new File(imageUrl);
                    String dirPath = "";
                    if (file.exists()) {
                        File parentFile = file.getParentFile();
                        if (parentFile != null) {
                            dirPath = parentFile.getAbsolutePath();
                            
                        }
                    }
                    imageFolder = new ImageFolder();
                    imageFolder.setDir(dirPath);
                    imageFolder.setFirstImagePath(imageUrl);
                    mImageFloders.add(imageFolder);
                    albums.put(album, imageFolder);
                }
                
                totalCount++;
                
                imageFolder.setCount(imageFolder.getCount() + 1);
                
                if (imageFolder.getCount() > mPicsSize)
                {
                    mPicsSize = imageFolder.getCount();
                }
            }
            // With no image rows, nothing is pushed to the adapter and the right title is not set.
            if (mImageFloders != null && !mImageFloders.isEmpty()) {
                setRightTitle("一共" + totalCount + "张", null);
                adapter.replaceAll(mImageFloders);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // A failure, such as a null cursor, is only logged. Folders added before it stay in
            // mImageFloders but are not shown.
            Log.e("error", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Closes the dialog whether the query succeeded or ended in a caught exception.
        UIProgressUtil.cancelProgress();
    }
    
    /**
     * One class serves as the list's item listener and as the click listener of the confirm view
     * and the title bar; each registration creates its own instance.
     */
    private class Listener implements AdapterView.OnItemClickListener, View.OnClickListener {
        @Override
        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            // The item is the ImageFolder at that position. It travels as a Serializable extra
            // under "data", which the chooser reads back.
            Object obj = parentView.getItemAtPosition(position);
            if (obj != null) {
                ImageFolder dir = (ImageFolder) obj;
                Intent intent = new Intent(CameraAlbumSystemAlbumActivity.this,  CameraAlbumSystemAlbumChooseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", dir);
                intent.putExtras(bundle);
                intent.putExtra("maxCount", maxCount);
                startActivity(intent);
            }
        }
        
        @Override
        public void onClick(View v) {
            // Confirm only closes the screen; the chosen images stay in the application's list.
            switch (v.getId()) {
                case R.id.tv_confirm:
                    finish();
                    break;
                case R.id.main_title_bar_left_txt:
                    finish();
                    break;
            }
        }
    }
}
