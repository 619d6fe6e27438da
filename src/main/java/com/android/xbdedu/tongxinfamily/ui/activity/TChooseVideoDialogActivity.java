/*
 * Shows a bottom sheet that lets the user either pick an existing video or record a new one, and
 * hands the resulting file path back to its own caller. Each button starts an external activity
 * for a result with its own request code. onActivityResult maps the reply to an Intent holding the
 * extra "videoPath", sets RESULT_OK and finishes. For recording, the output path comes from the
 * application's getUserVideoFilePath and is kept in filePath between the launch and the result.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.lanratra.android.common.ui.utility.UIToast;

import java.io.File;

public class TChooseVideoDialogActivity extends UViewRenderActivity {

    private Button bt_video_choose;               //从本地选取
    private Button bt_video_take;                 //拍摄
    private Button bt_video_cancel;               //取消

    private MyKidApplication m_application;

    /**
     * These codes only need to differ from each other so onActivityResult can tell the picker's
     * reply from the camera's.
     */
    private static final int VIDEO_CHOOSE_REQUEST_CODE = 279;
    private static final int VIDEO_TAKE_REQUEST_CODE = 280;

    private String filePath = "";                                  //record the video taken from the camera

    @Override
    public void prev(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_choosevideo);
        m_application = (MyKidApplication) this.getApplication();
    }

    @Override
    public void find() {
        bt_video_choose = (Button) this.findViewById(R.id.bt_video_choose);
        bt_video_take = (Button) this.findViewById(R.id.bt_video_take);
        bt_video_cancel = (Button) this.findViewById(R.id.bt_video_cancel);
    }

    @Override
    public void bind() {
        bt_video_choose.setOnClickListener(onClickListener);
        bt_video_take.setOnClickListener(onClickListener);
        bt_video_cancel.setOnClickListener(onClickListener);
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

        // A cancelled or data-less reply returns early with no result set, so the sheet stays open
        // for another choice.
        if (resultCode != RESULT_OK || data == null)
            return;

        switch (requestCode) {
            case VIDEO_CHOOSE_REQUEST_CODE:                                 //视频文件选择
                String videoPath = "";
                Uri selectedVideo = data.getData();
                String[] column = { MediaStore.Video.Media.DATA };
                // The query uses a null projection, so every column comes back and DATA is found
                // by name. getColumnIndexOrThrow throws if the provider lacks that column.
                Cursor cursor = getContentResolver().query(selectedVideo, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(column[0]);
                    videoPath = cursor.getString(columnIndex);
                    // A picked path ending in .jpg or .png is reported as a damaged video file.
                    // The cursor is closed and the method returns without a result, so the sheet
                    // stays open.
                    if(videoPath != null && (videoPath.endsWith(".jpg") || videoPath.endsWith(".png"))) {
                        UIToast.showToastLong(this, "视频文件已损坏");
                        cursor.close();
                        return ;
                    }
                }
                // If the cursor is null or empty, videoPath stays "" and is still returned with
                // RESULT_OK.
                if (cursor != null) {
                    cursor.close();
                }
                Intent choose_intent = new Intent();
                choose_intent.putExtra("videoPath", videoPath);
                setResult(RESULT_OK, choose_intent);
                finish();
                break;
            case VIDEO_TAKE_REQUEST_CODE:                                  //视频文件拍摄
                Intent take_intent = new Intent();
                // The path recorded when the camera was launched is returned, not anything read
                // from data.
                take_intent.putExtra("videoPath", filePath);
                setResult(RESULT_OK, take_intent);
                finish();
                break;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_video_choose:                        //从手机中选取
                    // Picks from the external video collection, restricted to the video directory
                    // type.
                    Intent video_intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    video_intent.setType("vnd.android.cursor.dir/video");
                    startActivityForResult(video_intent, VIDEO_CHOOSE_REQUEST_CODE);
                    break;
                case R.id.bt_video_take:                        //拍摄视频
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    //指定存储路径
                    filePath = m_application.getUserVideoFilePath();
                    Uri fileUri = Uri.fromFile(new File(filePath));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);             //最高品质
                    startActivityForResult(intent, VIDEO_TAKE_REQUEST_CODE);
                    break;
                case R.id.bt_video_cancel:                        //取消
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        // After attachment the window is anchored at the bottom, stretched to full width and sized
        // to its content.
        super.onAttachedToWindow();
        View view = this.getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindowManager().updateViewLayout(view, lp);
    }
}
