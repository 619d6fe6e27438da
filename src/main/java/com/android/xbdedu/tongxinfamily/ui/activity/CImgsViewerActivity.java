/*
 * A full-screen image viewer that pages through an array of local file paths or http(s) URLs
 * passed in the launching intent, starting at a given index, and saves the current image on
 * request. prev reads the extras and registers on the EventBus, find looks up the views, rend
 * fills the pager, and bind wires the save button and page tracking; rend and bind depend on
 * fields set by prev and find. Local images are copied into the app's image folder on the spot.
 * Remote images are requested by posting a download event, and onEventMainThread handles the
 * result, accepting only events whose task id starts with this class's name.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.zuv.android.fileio.FileIoUtil;
import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.ui.view.HackyViewPager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanratra.android.common.IERRCode;
import com.lanratra.android.common.event.FileDownloadProduceEvent;
import com.lanratra.android.common.event.FileDownloadResultEvent;
import com.lanratra.android.common.persist.SmartFile;
import com.lanratra.android.common.ui.utility.MediaScannerNotifier;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CImgsViewerActivity extends UBaseActivity implements MyKidConfig, IERRCode {

    private static final Logger logger = LoggerFactory.getLogger(CImgsViewerActivity.class);

    /**
     * Local file paths or http(s) URLs to show; stays null when the intent carries no such extra.
     */
    private String[] imgs;
    /**
     * Position of the page on screen, kept in sync by onPageSelected so the save button saves what
     * the user sees.
     */
    private int index;

    private HackyViewPager _viewpager;
    private TextView _tv_nums;
    private TextView _tv_save;
    /**
     * Guards against a null or empty array and an out-of-range index before saving, because rend
     * clamps only a too-large index and never a negative one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tv_save:
                    if (imgs == null || imgs.length == 0) break;
                    if (index < 0 || index >= imgs.length) break;
                    proc_save_img(imgs[index], ".png");
                    break;

            }
        }
    };

    @Override
    public void destroy() {
        // Balances the register call in prev so the bus stops delivering download results to this
        // activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);

        setContentView(R.layout.activity_imgs_viewer);

        // Needed so onEventMainThread receives FileDownloadResultEvent posts.
        EventBus.getDefault().register(this);


        imgs = getIntent().getStringArrayExtra(TAG_IMGS_VIEWER);
        // Defaults to the first image when no index is passed.
        index = getIntent().getIntExtra(TAG_IMGS_VIEWER_INDEX, 0);

        initSystemBar(R.color.black);
    }

    @Override
    public void find() {

        _viewpager = (HackyViewPager) findViewById(R.id.view_pager);
        _tv_nums = (TextView) findViewById(R.id.tv_nums);
        _tv_save = (TextView) findViewById(R.id.tv_save);
    }

    @Override
    public void rend() {

        if (imgs != null && imgs.length != 0) {
            // Clamps an index past the end, for example 3 images with index 5 becomes 2 and the
            // label reads "3/3"; the label is 1-based.
            if (index >= imgs.length) {
                index = imgs.length - 1;
            }
            _tv_nums.setText((index + 1) + "/" + imgs.length);
        }

        _viewpager.setIsShowIndicator(false);
        // Keeps two pages on each side alive, so neighbouring images are not reloaded on every
        // swipe.
        _viewpager.setOffscreenPageLimit(2);
        _viewpager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {

                // With no array the pager has zero pages, so instantiateItem never indexes a null
                // array.
                return imgs != null ? imgs.length : 0;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {

                final String img = imgs[position];
                PhotoView photoView = new PhotoView(CImgsViewerActivity.this);
                // Placeholder shown until Glide delivers the image, and used again by error() if
                // loading fails.
                photoView.setImageResource(R.drawable.single_bigpic);

                // The scheme prefix chooses the source: URLs are fetched with full disk caching,
                // and anything else is opened as a file path.
                if (img.startsWith("http://") || img.startsWith("https://")) {

                    Glide
                            .with(CImgsViewerActivity.this)
                            .load(img)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.single_bigpic)
                            .into(photoView);
                } else {
                    Glide
                            .with(CImgsViewerActivity.this)
                            .load(new File(img))
                            .error(R.drawable.single_bigpic)
                            .into(photoView);
                }
                // Warms Glide's cache for the following item only when one exists, for example
                // position 2 of 3 images skips it.
                if (imgs.length > position + 1) {

                    // preload the next image
                    Glide
                            .with(CImgsViewerActivity.this)
                            .load(imgs[position + 1])
                            .downloadOnly(50, 50);
                }

                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                photoView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // The chosen item is matched by its label text, so the labels here and in
                        // the checks below must stay identical.
                        final String[] opts = {"保存", "取消"};
                        new AlertDialog.Builder(CImgsViewerActivity.this).setTitle("保存图片")
                                .setItems(opts, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (opts[which].equals("保存")) {

                                            proc_save_img(imgs[position], ".png");

                                        } else if (opts[which].equals("取消")) {

                                            dialog.dismiss();
                                        }
                                    }
                                }).create().show();
                        // Reports the long press as not consumed.
                        return false;
                    }
                });
                // A single tap on the photo closes the viewer.
                photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                    @Override
                    public void onPhotoTap(View view, float x, float y) {

                        finish();
                    }
                });
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

                logger.debug("destroyItem:" + position);

                // Removes the same view that instantiateItem returned; isViewFromObject can
                // compare by identity because that view doubles as the page key.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {

                return view == object;
            }
        });

        // Jumps to the starting image once the adapter is in place.
        _viewpager.setCurrentItem(index);
    }

    @Override
    public void bind() {
        _tv_save.setOnClickListener(clickListener);

        _viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                index = position;
                // Refreshes the 1-based counter, for example position 0 of 4 shows "1/4".
                _tv_nums.setText((index + 1) + "/" + imgs.length);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void post() {

    }

    /**
     * Called on the main thread for every download result on the bus, so results meant for other
     * screens are dropped by the task id check below.
     */
    public void onEventMainThread(FileDownloadResultEvent event) {

        logger.trace("file download result");

        if (null == event) {
            return;
        }

        String taskid = event.getTaskId();

        // 根据TAG过滤请求
        if (StringUtils.IsEmpty(taskid) || !taskid.startsWith(this.getClass().getName())) {
            return;
        }

        // On success the file is added to the system image store and the media scanner is
        // notified; any other status only shows a failure toast.
        if (event.getResult() == STATUS_SUCCESS) {

            SmartFile file = event.getFile();
            if (file != null && StringUtils.NotEmpty(file.getFilePath())) {

                File savedFile = new File(file.getFilePath());

                String filePath = savedFile.getAbsolutePath();
                String fileName = savedFile.getName();

                try {

                    // A missing file is logged and the scanner notification below still runs.
                    MediaStore.Images.Media.insertImage(getContentResolver(), filePath, fileName, null);
                } catch (FileNotFoundException e) {

                    logger.error("插入系统图库失败");
                }

                new MediaScannerNotifier(this, file.getFilePath());
            }

        } else {

            toast("图片保存失败");
            return;
        }
    }

    private void proc_save_img(final String imgPath, final String suffix) {

        // From Android Q the storage permission check is skipped; below it, a missing permission
        // triggers a request with code 5 and this call saves nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            proc_download_img(imgPath, suffix);

        } else if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            EasyPermissions.requestPermissions(this, "请打开 存储 权限，否则无法使用该功能。\n需要再请求一次吗？",
                    5, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {

            proc_download_img(imgPath, suffix);
        }
    }

    private void proc_download_img(String imgsrc, String suffix) {

        // The source must contain a path separator, which both URLs and absolute paths do;
        // otherwise an invalid-image toast is shown.
        if (StringUtils.NotEmpty(imgsrc) && imgsrc.lastIndexOf(File.separator) != -1) {

            String parentPath = mapp.getStoragePath(IMAGE_PATH);
            // The file name is the current time in milliseconds plus the suffix, such as
            // 1234567890123.png; callers always pass ".png" whatever the source format.
            String name = System.currentTimeMillis() + suffix;

            // Creates the target folder first so the later write or download has somewhere to go.
            FileIoUtil.makeFolder(parentPath);

            File savef = new File(parentPath, name);

            String imageSavePath = savef.getAbsolutePath();

            if (imgsrc.startsWith("http://") || imgsrc.startsWith("https://")) {

                // Remote images are handed to a downloader through the bus; the outcome comes back
                // to onEventMainThread.
                SmartFile smartFile = new SmartFile(getClass(), "", imgsrc, imageSavePath);
                EventBus.getDefault().post(new FileDownloadProduceEvent(smartFile));

            } else {

                save_local_img(imgsrc, imageSavePath);
            }

        } else {

            toast("保存失败，非法的图片");

        }
    }

    /**
     * Copies the file in 1024-byte chunks, flushing after each, then shows a toast and notifies
     * the media scanner. Any exception during the copy shows a failure toast instead, and a partly
     * written target file is left in place.
     */
    private void save_local_img(String source, String target) {

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);

            byte[] b = new byte[1024];
            int len;

            while ((len = fis.read(b)) != -1) {
                fos.write(b, 0, len);
                fos.flush();
            }

            toast("图片已保存到相册");

            new MediaScannerNotifier(this, target);

        } catch (Exception e) {

            toast("图片保存失败");
            logger.error(e.getMessage(), e);

        } finally {

            // Both streams are closed here, whether the copy finished or failed.
            try {
                if (fis != null) {

                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {

                logger.error(e.getMessage(), e);
            }
        }
    }
}
