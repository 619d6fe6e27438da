/*
 * Bottom-anchored, portrait-only menu for one image path, passed as the "img" extra, offering
 * save-a-copy and delete. Save opens an AlertDialog whose path field is prefilled under the
 * external storage root's DCIM directory and, on confirm, copies the file byte for byte to the
 * entered path. Delete drops the path from the application's upload cache and chosen-image list,
 * removes the file and its MediaStore row, and reports RESULT_OK to the caller. onAttachedToWindow
 * then stretches the window to full width along the bottom edge.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.zuv.android.fileio.StorageUtil;
import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraImgMenuDialogActivity extends Activity {
    
    private Logger logger = LoggerFactory.getLogger(CameraImgMenuDialogActivity.class);
    
    private Button btn_save;
    private Button btn_del;
    
    private String img;
    private MyKidApplication   m_application;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This gravity places the window at the bottom; onAttachedToWindow also sets its width and
        // height once the decor view is attached.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.activity_classring_img_show_menu_dialog);
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra img stays null: save then opens the dialog with no default path,
            // and delete only shows a toast.
            img = intent.getStringExtra("img");
        }
        initView();
        // The listeners read m_application only when clicked, after onCreate has returned.
        m_application = (MyKidApplication) getApplication();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void initView() {
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_del = (Button) findViewById(R.id.btn_del);
        btn_save.setOnClickListener(listener);
        btn_del.setOnClickListener(listener);
        
    }
    
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_save:
                    proc_save_img();
                    // Save keeps the activity open; the dialog's buttons decide whether it
                    // finishes.
                    break;
                case R.id.btn_del:
                    // finish runs even when proc_del_img returns early for an empty path.
                    proc_del_img();
                    finish();
                    break;
            }
        }
    };
    
    private void proc_save_img() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_classring_img_save, new LinearLayout(this), false);
        final EditText et_path = (EditText) view.findViewById(R.id.et_path);
        // The field is prefilled only when the path's last slash is not its first character.
        // "/sdcard/x/a.jpg" has its last slash at index 9 and yields <ext root>/DCIM/a.jpg.
        // "/a.jpg" gets no default, and a path with no slash (index -1) keeps its whole name.
        if (StringUtils.NotEmpty(img) && img.lastIndexOf("/") != 0) {
            String defaultImgRoot = StorageUtil.getExtRoot() + File.separator + "DCIM";
            File f = new File(defaultImgRoot);
            // DCIM is created first so the default target's parent exists, since FileOutputStream
            // does not create missing directories.
            if (!f.exists()) f.mkdirs();
            String defaultPath = defaultImgRoot + File.separator + img.substring(img.lastIndexOf("/") + 1);
            et_path.setText(defaultPath);
        }
        Dialog dialog = new AlertDialog.Builder(this).setView(view)
            .setTitle("保存图片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    final String path = et_path.getText().toString();
                    // An empty path only shows a toast; the dialog is already dismissed and the
                    // activity stays open.
                    if (StringUtils.IsEmpty(path)) {
                        Toast.makeText(CameraImgMenuDialogActivity.this, "请输入保存路径", Toast.LENGTH_SHORT).show();
                    } else {
                        // The click callback already runs on the UI thread, so runOnUiThread
                        // executes the copy at once, on that thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FileInputStream fis = null;
                                FileOutputStream fos = null;
                                try {
                                    fis = new FileInputStream(img);
                                    // FileOutputStream creates the target, or truncates it if it
                                    // already exists.
                                    fos = new FileOutputStream(path);
                                    // Copies in 1024-byte chunks, writing only the i bytes each
                                    // read returned, until read returns -1 at end of file.
                                    byte[] buffer = new byte[1024];
                                    int i;
                                    while ((i = fis.read(buffer)) != -1) {
                                        fos.write(buffer, 0, i);
                                    }
                                    logger.info("保存文件成功");
                                    Toast.makeText(CameraImgMenuDialogActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                    // The activity finishes only after a successful copy; after a
                                    // failure it stays open.
                                    finish();
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                    Toast.makeText(CameraImgMenuDialogActivity.this, "保存失败，请检查文件路径是否合法", Toast.LENGTH_SHORT).show();
                                } finally {
                                    try {
                                        if (fis != null) {
                                            fis.close();
                                        }
                                        if (fos != null) {
                                            fos.close();
                                        }
                                    } catch (Exception e) {
                                        // A failure while closing shows a second failure toast,
                                        // even after a success toast.
                                        logger.error(e.getMessage(), e);
                                        Toast.makeText(CameraImgMenuDialogActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancel closes the whole menu, not just the dialog.
                    finish();
                }
            })
            .create();
        dialog.show();
    }
    
    private void proc_del_img() {
        if (StringUtils.IsEmpty(img)) {
            Toast.makeText(CameraImgMenuDialogActivity.this, "没有获取到照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is removed from the application's upload cache and chosen list even when the
        // file is already gone from disk.
        m_application.removeCacheUpload(img);
        m_application.getSysImgsChoosed().remove(img);
        File image = new File(img);
        // The MediaStore row whose DATA equals the path is deleted only when the file existed.
        if (image.exists()) {
            image.delete();
            ContentResolver mContentResolver =
                    getContentResolver();
            mContentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA+"=?", new String[] { img });
        }
        // RESULT_OK is set for any non-empty path, whether or not a file was deleted.
        setResult(RESULT_OK);
    }
    
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs once the decor view is attached, so it has WindowManager layout params to change.
        // updateViewLayout applies full width, content height and bottom-left gravity.
        final View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindowManager().updateViewLayout(decorView, params); // 更新位置和大小
    }
}
