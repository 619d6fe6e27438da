/*
 * Shows one local photo full-screen under a title bar with a back action. prev reads the photo
 * path from the "img" extra and builds the loading options, and find looks up the image view. rend
 * then loads that path as a file URI into the view, so it relies on img and iv_show being set by
 * the earlier steps. Tapping the back text finishes the screen.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 照片大图
 */
public class CameraImgShowActivity extends UBaseActivity{

    private ImageView iv_show;
    /**
     * Path from the "img" extra; it stays null when the intent or the extra is absent.
     */
    private String img;
    /** 使用Universal-Image-Loader框架加载异步图片  -start*/
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /** 使用Universal-Image-Loader框架加载异步图片  -end*/

    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_classring_img_show);

        imageLoader = ImageLoader.getInstance();
        // The same placeholder icon covers loading, an empty URI and a failed load, and caching in
        // memory and on disk lets a reopened path skip decoding again.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_default_hp)
                .showImageForEmptyUri(R.mipmap.icon_default_hp)
                .showImageOnFail(R.mipmap.icon_default_hp)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        Intent intent = getIntent();
        if(intent != null){
            img = intent.getStringExtra("img");

        }
    }

    public void find() {
        iv_show= (ImageView) findViewById(R.id.iv_show);

    }

    public void bind() {
        // The long-click handler returns false, so a long press is not consumed and normal
        // handling continues.
        iv_show.setOnLongClickListener(new Listener());
    }

    public void rend() {
        showTitleBar(true);
        // Back icon and text share one handler, but its switch acts only on the
        // main_title_bar_left_txt id; other ids fall through.
        setLeftImage(R.mipmap.ic_main_title_back , new Listener());
        setLeftTitle(getString(R.string.label_action_mainbar_back) , new Listener());
        setCenterTitle("查看照片");
        if(StringUtils.NotEmpty(img)){
            String filename = "file://" + img;
            imageLoader.displayImage(filename, iv_show, options);
        }
    }

    public void post() {

    }

    public void destroy() {

    }

    class Listener implements View.OnClickListener , View.OnLongClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_title_bar_left_txt:
                    finish();
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {

            return false;
        }
    }
}
