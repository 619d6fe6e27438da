/*
 * Loads the image file named by the localimageUrl extra, cuts out its centred square, scales it
 * down to at most LOGO_SIZE pixels per side and shows it for confirmation. Choosing to use it
 * writes the square as a JPEG named after mylogoid into the application's image storage. It then
 * posts a FileUploadProduceEvent on the default EventBus for a subscriber to act on, and closes
 * the screen. If the image cannot be decoded, a toast appears and the use button is disabled, so
 * proc_upload is not reached with a null bitmap.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.lanratra.android.common.event.FileUploadProduceEvent;
import com.lanratra.android.common.persist.SmartFile;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 头像裁剪: 取图片中间的正方形, 保存后上传
 */
public class ProfileCutPicturesActivity extends UBaseActivity implements MyKidConfig {

    private static final Logger logger = LoggerFactory.getLogger(ProfileCutPicturesActivity.class);

    /**
     * Upper bound in pixels for the side of the saved square logo; it also steers the decode
     * sample size.
     */
    private static final int LOGO_SIZE = 480;

    private MyKidApplication m_application;

    private ImageView iv_cutpictures_image;
    private Button bt_cutpictures_cancel;
    private Button bt_cutpictures_use;

    private String mylogoid = "";
    /**
     * Set once in rend and read by proc_upload; stays null when decoding fails.
     */
    private Bitmap m_square;

    @Override
    public void prev(Bundle bundle) {
        super.prev(bundle);
        init(R.layout.activity_profilecutpictures);
        m_application = (MyKidApplication) getApplication();
        mylogoid = getIntent().getStringExtra("mylogoid");
    }

    @Override
    public void find() {
        iv_cutpictures_image = (ImageView) getView(R.id.iv_cutpictures_image);
        bt_cutpictures_cancel = (Button) getView(R.id.bt_cutpictures_cancel);
        bt_cutpictures_use = (Button) getView(R.id.bt_cutpictures_use);
    }

    @Override
    public void bind() {
        bt_cutpictures_cancel.setOnClickListener(onClickListener);
        bt_cutpictures_use.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
        setCenterTitle("裁剪头像");
        setLeftTitle(getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);

        // When the localimageUrl extra is absent, cropSquare returns null and the failure branch
        // runs.
        m_square = cropSquare(getIntent().getStringExtra("localimageUrl"));
        if (m_square != null) {
            iv_cutpictures_image.setImageBitmap(m_square);
        } else {
            toast("无法读取图片");
            bt_cutpictures_use.setEnabled(false);
        }
    }

    @Override
    public void post() {
    }

    @Override
    public void destroy() {
    }

    /**
     * 解码并截取中间的正方形, 边长不超过 LOGO_SIZE
     */
    private Bitmap cropSquare(String path) {
        if (path == null)
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only reads the dimensions into outWidth and outHeight without allocating
        // pixels; an undecodable file leaves them non-positive and the method returns null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.min(opts.outWidth, opts.outHeight);
        if (side <= 0)
            return null;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Doubles the sample size while the shorter side would still be at least LOGO_SIZE after
        // the next halving, so the decoded short side stays at or above LOGO_SIZE. Example: for a
        // 3000x4000 photo, side is 3000; 3000/2=1500 and 3000/4=750 pass, 3000/8=375 fails, so
        // inSampleSize ends at 4 and the photo decodes at about 750x1000.
        while (side / (opts.inSampleSize * 2) >= LOGO_SIZE)
            opts.inSampleSize *= 2;
        Bitmap src = BitmapFactory.decodeFile(path, opts);
        if (src == null)
            return null;
        // The side is measured again on the decoded bitmap because sampling rounds the dimensions;
        // the offsets centre the square, so 750x1000 gives side 750 with a top offset of 125.
        side = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
        // Only squares larger than LOGO_SIZE are scaled down, with filtering; a 750 square becomes
        // 480, while a 300-pixel square is kept at its own size.
        return side > LOGO_SIZE ? Bitmap.createScaledBitmap(square, LOGO_SIZE, LOGO_SIZE, true) : square;
    }

    /**
     * 保存头像并交给服务上传, 结果以 EventUploadFileRes(mylogoid) 返回个人设置界面
     */
    private void proc_upload() {
        // The name depends only on mylogoid, so saving again for the same id overwrites the
        // earlier file.
        File file = new File(m_application.getStoragePath(IMAGE_PATH), "logo_" + mylogoid + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90; any failure while writing shows a toast and returns without posting
            // the upload or closing the screen.
            m_square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            logger.error("save logo : " + e.getMessage());
            toast("头像保存失败");
            return;
        }
        // The upload record is keyed by mylogoid, targets the upload server's /file endpoint and
        // carries the saved file path; FILETYPE_USERLOGO in reserved1 tags it as a user logo.
        SmartFile smartFile = new SmartFile(mylogoid, m_application.getFileUploadServerURL("/file"), file.getPath());
        smartFile.setReserved1(FILETYPE_USERLOGO);
        smartFile.setFileType("image");
        FileUploadProduceEvent event = new FileUploadProduceEvent();
        event.setFiles(new SmartFile[]{smartFile});
        event.setBatchId(mylogoid);
        event.setNeedBatch(false);
        EventBus.getDefault().post(event);
        finish();
    }

    /**
     * Only the use button uploads; cancel, the back text and the back icon all fall to default and
     * close the screen.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_cutpictures_use:
                    proc_upload();
                    break;
                default:
                    finish();
                    break;
            }
        }
    };
}
