/*
 * Shows a bottom-anchored, full-width dialog screen with three choices for a new profile picture:
 * camera, album or cancel. The camera button starts ProfileCameraActivity for a result, and when
 * it returns this screen closes unless the camera reported its cancel code. The album button opens
 * the system image picker. The chosen content URI is copied byte for byte into the application's
 * user image file and handed to ProfileCutPicturesActivity for cropping, after which this screen
 * closes. mylogoid, read from the launching intent, is forwarded to both the camera and the crop
 * screens.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更换头像弹窗（拍照/相册/取消）
 */
public class ProfileChangeLogoDialogActivity extends UViewRenderActivity implements MyKidConfig {

    private static final Logger logger = LoggerFactory.getLogger(ProfileChangeLogoDialogActivity.class);

    private Button bt_changelogo_camera;
    private Button bt_changelogo_album;
    private Button bt_changelogo_cancel;

    /**
     * Read from the launching intent and forwarded unchanged to the camera and crop screens;
     * getStringExtra returns null when the extra is absent, which replaces the empty default.
     */
    private String mylogoid = "";

    @Override
    public void prev(Bundle bundle) {
        // requestWindowFeature has to run before setContentView, otherwise Android throws, so the
        // no-title flag comes first in prev.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_profilechangelogodialog);
        mylogoid = getIntent().getStringExtra("mylogoid");
    }

    @Override
    public void find() {
        bt_changelogo_camera = (Button) findViewById(R.id.bt_changelogo_camera);
        bt_changelogo_album = (Button) findViewById(R.id.bt_changelogo_album);
        bt_changelogo_cancel = (Button) findViewById(R.id.bt_changelogo_cancel);
    }

    @Override
    public void bind() {
        bt_changelogo_camera.setOnClickListener(onClickListener);
        bt_changelogo_album.setOnClickListener(onClickListener);
        bt_changelogo_cancel.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
    }

    @Override
    public void post() {
    }

    @Override
    public void destroy() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result code from the camera screen except 2169 closes this dialog, so a system
        // back press returning RESULT_CANCELED also closes it.
        if (requestCode == CAMERA_TAKPICTURE) {
            // 2169: 拍照取消, 留在弹窗; 否则拍照界面已转到裁剪
            if (resultCode != 2169)
                finish();
        } else if (requestCode == CAMERA_PHOTOALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Reached only for a successful album pick that carries a URI; the picked image is
            // copied to the application's user image path so the crop screen can decode it from a
            // plain file path.
            String path = ((MyKidApplication) getApplication()).getUserImageFilePath();
            // Try-with-resources closes both streams even when copying fails; an exception here
            // (unreadable URI, unwritable path) shows a toast and returns, leaving the dialog open
            // and skipping the crop screen.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(path)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read signals end of stream, writing only the n bytes
                // actually read; for example, a 20000-byte image goes out as 8192 + 8192 + 3616.
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            } catch (Exception e) {
                logger.error("album picture : " + e.getMessage());
                toast("读取图片失败");
                return;
            }
            startCut(path);
        }
    }

    /**
     * Opens the crop screen with the album type tag and the copied file path, then finishes this
     * dialog so it is no longer in the back stack behind the crop screen.
     */
    private void startCut(String path) {
        Intent intent = new Intent(this, ProfileCutPicturesActivity.class);
        intent.putExtra("mylogoid", mylogoid);
        intent.putExtra("localimageType", CAMERA_PHOTOALBUM);
        intent.putExtra("localimageUrl", path);
        startActivity(intent);
        finish();
    }

    /**
     * One listener serves all three buttons, dispatching on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_changelogo_camera:
                    Intent camera_intent = new Intent(ProfileChangeLogoDialogActivity.this, ProfileCameraActivity.class);
                    camera_intent.putExtra("mylogoid", mylogoid);
                    camera_intent.putExtra("localimageType", CAMERA_TAKPICTURE);
                    // Started for a result so that onActivityResult can decide whether this dialog
                    // should close once the camera screen returns.
                    startActivityForResult(camera_intent, CAMERA_TAKPICTURE);
                    break;
                case R.id.bt_changelogo_album:
                    // ACTION_PICK on the external images collection lets the user choose a photo;
                    // the choice arrives in onActivityResult as a content URI under
                    // CAMERA_PHOTOALBUM.
                    Intent album_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(album_intent, CAMERA_PHOTOALBUM);
                    break;
                case R.id.bt_changelogo_cancel:
                    finish();
                    break;
            }
        }
    };

    /**
     * Every finish of this activity, from the buttons or from result handling, passes through here
     * and suppresses the close animation with overridePendingTransition(0, 0).
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Once the window is attached, its decor layout params are rewritten so the content sits
        // along the bottom edge at full width with a height that wraps the buttons;
        // updateViewLayout applies this to the window that is already added.
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindowManager().updateViewLayout(view, lp);
    }
}
