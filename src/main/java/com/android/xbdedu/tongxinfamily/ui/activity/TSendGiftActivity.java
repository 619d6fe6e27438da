/*
 * Composes and sends a gift with a title, content, recipients, an optional voice clip, images and
 * videos, and an optional box when sharing publicly. rend builds the audio and image/video lists
 * and their adapters. Child screens return recordings, picked images, videos and a box through
 * onActivityResult, while teacher picks, speech-to-text and upload results arrive as EventBus
 * events. Sending runs proc_sendGift, then uploadFiles posts an upload batch, then the
 * batch-result handler matches its batchId and collects server file ids, and sendGift posts
 * everything to the server. mAudioList, mImageList and mVideoList feed both the on-screen lists
 * and the upload, and mHybridList is rebuilt from the image and video lists.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.lanratra.android.common.IConfig;
import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.zuv.android.wspace.widget.multiplelinesgridview.MultipleLinesGridView;
import cc.zuv.android.wspace.widget.multiplelineslistview.MultipleLinesListView;
import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.event.EventSelectTeachers;
import com.android.xbdedu.tongxinfamily.persist.TBox;
import com.android.xbdedu.tongxinfamily.persist.TGiftAudio;
import com.android.xbdedu.tongxinfamily.persist.TGiftHybridImage;
import com.android.xbdedu.tongxinfamily.persist.TTeacherItem;
import com.android.xbdedu.tongxinfamily.service.PlayService;
import com.android.xbdedu.tongxinfamily.ui.adapter.SendGiftAudioAdapter;
import com.android.xbdedu.tongxinfamily.util.AppCache;
import com.android.xbdedu.tongxinfamily.util.CustomDialog;
import com.bumptech.glide.Glide;
import com.lanratra.android.common.event.EventSpeechVoice;
import com.lanratra.android.common.event.FileUploadProduceEvent;
import com.lanratra.android.common.event.FileUploadResultBatchEvent;
import com.lanratra.android.common.persist.SmartFile;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.response.Result;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;
import com.lanratra.android.common.ui.adapter.ZuvAdapter;
import com.lanratra.android.common.ui.adapter.ZuvViewHolder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 发送礼物
 */
public class TSendGiftActivity extends UBaseActivity implements MyKidConfig {
    private ImageView iv_send_audio;//右下按钮-发声音
    private ImageView iv_send_image;//右下按钮-发图片
    private ImageView iv_send_video;//右下按钮-发视频
    private ImageView iv_send_gift;//右下按钮-发礼物
    /**
     * Toggles whether ll_gift_share is shown; its state is mirrored in isShowShare, not read back
     * from the button.
     */
    private ToggleButton tb_gift_share;
    private LinearLayout ll_gift_share;
    private MultipleLinesListView lv_gift_sound;//声音列表控件
    private MultipleLinesGridView gv_gift_image;//图片列表控件
    private TextView tv_gift_sendhint;
    /**
     * et_gift_recipient and et_gift_share are used as clickable fields: tapping them opens the
     * teacher picker and the box picker rather than for typing.
     */
    private EditText et_gift_recipient, et_gift_title, et_gift_content, et_gift_share;
    private ImageView iv_gift_title;
    private ImageView img_gift_share;
    private ImageView iv_gift_content;
    private RelativeLayout rl_gift_share;

    /**
     * Request codes let onActivityResult tell which child screen returned; the teacher picker is
     * started without a code because its result comes back as an EventSelectTeachers event.
     */
    private static final int VOICE_REQUEST_CODE = 0x111;//录音
    private static final int IMAGE_REQUEST_CODE = 0x112;//拍照
    private static final int VIDEO_REQUEST_CODE = 0x113;//视频
    private static final int TAG_REQUEST_CODE = 0x114;//标签

    private List<String> mImageList;//图片列表
    private List<String> mVideoList;//视频列表
    /**
     * The audio button is refused as soon as the adapter holds any item, so recording from this
     * screen adds at most one clip here.
     */
    private List<TGiftAudio> mAudioList;//语音文件列表
    /**
     * Rebuilt by refreshGridView from mVideoList followed by mImageList, so videos come first in
     * the grid.
     */
    private List<TGiftHybridImage> mHybridList;//图片和视频列表
    /**
     * Maps each image path, or the compressed path the application reports for it, to its server
     * file id, keeping the order of mImageList.
     */
    private LinkedHashMap imagesMap;
    /**
     * selectTeachers and recvuserIds are kept in step by showSelectTeacherName; recvuserIds is
     * what gets sent.
     */
    private List<TTeacherItem> selectTeachers;
    private ArrayList<Long> recvuserIds;
    private CustomDialog dialog, delete_dialog, delete_hybrid_dialog;
    private SmartClient m_smartClient;
    private MyKidApplication m_application;
    private Logger logger = LoggerFactory.getLogger(TSendGiftActivity.class);
    /**
     * True while the share panel is open; proc_sendGift then requires a box with a positive id
     * before sending.
     */
    private boolean isShowShare = false;
    private final static int MAX_VOICE_COUNT = 1;
    /**
     * Cap on images and videos combined, checked against the grid adapter's count before either
     * picker opens.
     */
    private final static int MAX_HYBRID_COUNT = 18;
    /**
     * Read from the intent in rend. A value of 1 hides the hint, recipient and share controls, is
     * sent as the extra parameter, and chooses the web viewer title after success.
     */
    private int extra = 0;
    /**
     * When non-empty, a successful send opens this URL in WebViewer instead of the home page.
     */
    private String showUrl = "";
    private SendGiftAudioAdapter mAudioAdapter;
    private PlayServiceConnection mPlayServiceConnection;
    private ZuvAdapter<TGiftHybridImage> mHybridAdapter;
    /**
     * Box chosen in the tag picker; cleared when sharing is switched off, so that no boxid is
     * sent.
     */
    private TBox mBox = null;

    @Override
    public void prev(Bundle savedInstanceState) {
        // The layout is inflated before anything else. The EventBus registration lets the
        // onEventMainThread handlers below receive events, and destroy undoes both it and the
        // service binding.
        super.prev(savedInstanceState);
        init(R.layout.activity_send_gift);
        EventBus.getDefault().register(this);
        m_application = (MyKidApplication) getApplication();
        m_smartClient = new SmartClient(m_application);
        //连接服务
        Intent intent = new Intent(TSendGiftActivity.this, PlayService.class);
        mPlayServiceConnection = new PlayServiceConnection();
        // BIND_AUTO_CREATE starts PlayService if needed; PlayServiceConnection then stores the
        // service in AppCache for the audio rows.
        bindService(intent, mPlayServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void find() {
        iv_send_audio = (ImageView) getView(R.id.iv_send_audio);//发声音
        iv_send_image = (ImageView) getView(R.id.iv_send_image);//发图片
        iv_send_video = (ImageView) getView(R.id.iv_send_video);//发视频
        iv_send_gift = (ImageView) getView(R.id.iv_send_gift);//发送
        tb_gift_share = (ToggleButton) getView(R.id.tb_gift_share);//公开分享
        ll_gift_share = (LinearLayout) getView(R.id.ll_gift_share);
        lv_gift_sound = (MultipleLinesListView) getView(R.id.lv_gift_sound);//语音列表
        gv_gift_image = (MultipleLinesGridView) getView(R.id.gv_gift_image);//图片列表
        tv_gift_sendhint = (TextView) getView(R.id.tv_gift_sendhint);//未加入园所
        et_gift_recipient = (EditText) getView(R.id.et_gift_recipient);//收件人
        et_gift_title = (EditText) getView(R.id.et_gift_title);//标题
        et_gift_content = (EditText) getView(R.id.et_gift_content);//内容
        et_gift_share = (EditText) getView(R.id.et_gift_share);//标签
        iv_gift_title = (ImageView) getView(R.id.iv_gift_title);//标题转语音
        iv_gift_content = (ImageView) getView(R.id.iv_gift_content);//内容转语音
        rl_gift_share = (RelativeLayout) getView(R.id.rl_gift_share);
        img_gift_share = (ImageView) getView(R.id.img_gift_share);


    }

    @Override
    public void bind() {
        // Every button routes through the single onClickListener, which switches on the view id.
        iv_send_audio.setOnClickListener(onClickListener);
        iv_send_image.setOnClickListener(onClickListener);
        iv_send_video.setOnClickListener(onClickListener);
        tb_gift_share.setOnClickListener(onClickListener);
        iv_send_gift.setOnClickListener(onClickListener);
        gv_gift_image.setOnItemClickListener(onItemClickListener);
        iv_gift_title.setOnClickListener(onClickListener);
        iv_gift_content.setOnClickListener(onClickListener);
        et_gift_recipient.setOnClickListener(onClickListener);
        et_gift_share.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
        setCenterTitle(R.string.create_gift);
        setLeftTitle(this.getResources().getString(R.string.public_title_back), this.onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, this.onClickListener);
        // Defaults to 0 when the caller passes no extra, which leaves every selection control
        // visible.
        extra = getIntent().getIntExtra("extra", 0);
        showUrl = getIntent().getStringExtra("showUrl");
        tv_gift_sendhint.setVisibility(extra == 1 ? View.GONE : View.VISIBLE);
        et_gift_recipient.setVisibility(extra == 1 ? View.GONE : View.VISIBLE);//是否能选择老师
        rl_gift_share.setVisibility(extra == 1 ? View.GONE : View.VISIBLE);//是否能选择标签
        img_gift_share.setVisibility(extra == 1 ? View.GONE : View.VISIBLE);
        // Clearing focus here keeps the recipient field from holding focus when the screen opens.
        et_gift_recipient.clearFocus();
        //选择老师
        selectTeachers = new ArrayList<>();
        mImageList = new ArrayList<>();
        mVideoList = new ArrayList<>();
        // selectTeachers is empty at this point, so the logged-in user becomes the default
        // recipient.
        showSelectTeacherName();

        //声音初始化
        mAudioList = new ArrayList<>();
        mAudioAdapter = new SendGiftAudioAdapter(TSendGiftActivity.this, mAudioList);
        // Tapping a row hands the row's image to the play service for its animation, stops any
        // running animation, then plays the file. Nothing happens until the service has connected.
        mAudioAdapter.setOnItemClickLister(new SendGiftAudioAdapter.onItemClickLister() {
            @Override
            public void onItemClick(ImageView view, String path, int position) {
                //开启动画
                if (AppCache.getPlayService() != null) {
                    AppCache.getPlayService().setImageView(view);
                    AppCache.getPlayService().stopPlayVoiceAnimation();
                    AppCache.getPlayService().play(path);
                }
            }
        });
        mAudioAdapter.setOnDeleteClickListener(new SendGiftAudioAdapter.onDeleteClickListener() {
            @Override
            public void onDeleteClick(String filePath, int position) {
                // Deletion goes through a confirmation dialog keyed by the clip's file path.
                deleteDialog(filePath);
            }
        });
        lv_gift_sound.setAdapter(mAudioAdapter);
        mHybridList = new ArrayList<>();
        // Each grid cell shows a thumbnail of a local image or video, with a play badge for videos
        // and a delete button.
        mHybridAdapter = new ZuvAdapter<TGiftHybridImage>(this, mHybridList, R.layout.item_sendgift_images) {
            @Override
            public void convert(ZuvViewHolder holder, final TGiftHybridImage item, int position) {

                ImageView img = (ImageView) holder.getView(R.id.img_send_image);
                String imgPath="";
                if (StringUtils.NotEmpty(item.getFilePath())) {
                    // Local paths are wrapped into a file-scheme URI before being handed to Glide.
                    imgPath = ImageDownloader.Scheme.FILE.wrap(item.getFilePath());
                }
                Glide.with(context).load(imgPath).
                        placeholder(R.mipmap.icon_default_hp).
                        into(img);
                // The play overlay marks video entries; images hide it.
                holder.setVisible(R.id.img_send_player, item.isVideo());
                holder.setOnClickListener(R.id.img_send_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion is by file path, so every entry sharing the path is removed
                        // together.
                        deleteHybridDialog(item.getFilePath());
                    }
                });
            }
        };
        gv_gift_image.setAdapter(mHybridAdapter);
    }

    @Override
    public void post() {

    }

    @Override
    public void destroy() {
        // Undoes the service binding and EventBus registration made in prev.
        unbindService(mPlayServiceConnection);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds recvuserIds and the recipient text from selectTeachers. An empty or null selection
     * falls back to the logged-in user. If there is no logged-in user, both stay empty and the
     * field is blank. Names are joined with a trailing space, so teachers "A" and "B" show as "A B
     * ".
     */
    private void showSelectTeacherName() {
        // A fresh list each call, so ids from an earlier selection never linger.
        recvuserIds = new ArrayList<>();
        if (selectTeachers == null || selectTeachers.size() <= 0) {
            selectTeachers = new ArrayList<>();
            User mUser = m_application.getLogonUser();
            if (mUser != null) {
                TTeacherItem teacher = new TTeacherItem();
                teacher.setUserid(mUser.getUserId());
                teacher.setIconfile(mUser.getUserLogoURL());
                teacher.setTeachername(mUser.getUserRealName());
                selectTeachers.add(teacher);
            }
        }
        ArrayList<String> teacherNames = new ArrayList<>();
        for (TTeacherItem teacher : selectTeachers) {
            teacherNames.add(teacher.getTeachername());
            recvuserIds.add(teacher.getUserid());
        }

        StringBuilder sb = new StringBuilder();
        for (String name : teacherNames) {
            sb.append(name).append(" ");
        }
        et_gift_recipient.setText(sb.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data are ignored for every request code.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case VOICE_REQUEST_CODE://录音
                    // A missing duration defaults to 0 seconds.
                    String audioPath = data.getStringExtra(AUDIO_PATH);
                    int audioSecond = data.getIntExtra(AUDIO_SECOND, 0);
                    TGiftAudio audio = new TGiftAudio();
                    audio.setFilePath(audioPath);
                    audio.setSecond(audioSecond);
                    mAudioList.add(audio);
                    // The adapter is given the whole list again and then redrawn.
                    mAudioAdapter.replaceAll(mAudioList);
                    mAudioAdapter.notifyDataSetChanged();
                    break;
                case IMAGE_REQUEST_CODE:
                    //照片
                    mImageList = mapp.getSysImgsChoosed();
                    refreshGridView();
                    break;
                case VIDEO_REQUEST_CODE:
                    //视频
                    String videoPath = data.getStringExtra("videoPath");
                    if (StringUtils.NotEmpty(videoPath)) {
                            // A new video is inserted at the front, and refreshGridView places
                            // videos before images, so the latest video appears first in the grid.
                            mVideoList.add(0, videoPath);
                            refreshGridView();
                    }
                    break;
                case TAG_REQUEST_CODE:
                    //标签
                    mBox = data.getParcelableExtra("box");
                    if (mBox != null && StringUtils.NotEmpty(mBox.getName())) {
                        et_gift_share.setText(mBox.getName());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 返回键
                case R.id.main_title_bar_left_txt:
                    cancelDialog();
                    break;
                case R.id.et_gift_recipient://收件人
                    Intent select_intent = new Intent(TSendGiftActivity.this, TSelectTeacherActivity.class);
                    // The current ids are passed so the picker can show them as selected; the new
                    // choice returns via onEventMainThread(EventSelectTeachers).
                    select_intent.putExtra("selectIds", recvuserIds);
                    startActivity(select_intent);
                    break;
                case R.id.iv_gift_title://标题转语音
                    // Speech input needs the record permission. The task id "GIFTTITLE" comes back
                    // in EventSpeechVoice and routes the recognised text into the title field.
                    if (EasyPermissions.hasPermissions(TSendGiftActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        String title = et_gift_title.getText().toString();
                        Intent title_intent = new Intent(TSendGiftActivity.this, CFlyVoiceActivity.class);
                        if (StringUtils.NotEmpty(title)) {
                            // Existing title text is passed along only when non-empty.
                            title_intent.putExtra("content", title);
                        }
                        title_intent.putExtra("taskid", "GIFTTITLE");
                        startActivity(title_intent);
                    } else {
                        EasyPermissions.requestPermissions(TSendGiftActivity.this, "请打开 录音 权限，否则无法使用该功能。\n需要再请求一次吗？",
                                6, Manifest.permission.RECORD_AUDIO);
                    }
                    break;
                case R.id.iv_gift_content://内容转语音
                    // Same as the title case, but the task id "GIFTCONTENT" routes the result into
                    // the content field.
                    if (EasyPermissions.hasPermissions(TSendGiftActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        String content = et_gift_content.getText().toString();
                        Intent content_intent = new Intent(TSendGiftActivity.this, CFlyVoiceActivity.class);
                        if (StringUtils.NotEmpty(content)) {
                            content_intent.putExtra("content", content);
                        }
                        content_intent.putExtra("taskid", "GIFTCONTENT");
                        startActivity(content_intent);
                    } else {
                        EasyPermissions.requestPermissions(TSendGiftActivity.this, "请打开 录音 权限，否则无法使用该功能。\n需要再请求一次吗？",
                                6, Manifest.permission.RECORD_AUDIO);
                    }
                    break;
                case R.id.tb_gift_share://公开分享
                    // Turning sharing off clears the tag text and mBox, so proc_sendGift's box
                    // check and sendGift's boxid are both skipped.
                    isShowShare = !isShowShare;
                    if (!isShowShare) {
                        et_gift_share.setText("");
                        mBox = null;
                    }
                    ll_gift_share.setVisibility(isShowShare ? View.VISIBLE : View.GONE);
                    break;
                case R.id.et_gift_share://选择标签
                    Intent intent_tag = new Intent(TSendGiftActivity.this, TSquareLabelActivity.class);
                    if (mBox != null) {
                        intent_tag.putExtra("box", mBox);
                    }
                    startActivityForResult(intent_tag, TAG_REQUEST_CODE);
                    break;
                case R.id.iv_send_audio://发语音
                    // Any existing clip blocks a new recording; MAX_VOICE_COUNT only feeds the
                    // message.
                    if (mAudioAdapter != null && mAudioAdapter.getCount() > 0) {
                        toast("最多发送语音数" + MAX_VOICE_COUNT + "个");
                        return;
                    }

                    if (EasyPermissions.hasPermissions(TSendGiftActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        Intent voice_intent = new Intent(TSendGiftActivity.this, CVoiceRecordActivity.class);
                        startActivityForResult(voice_intent, VOICE_REQUEST_CODE);
                    } else {
                        EasyPermissions.requestPermissions(TSendGiftActivity.this, "请打开 录音 权限，否则无法使用该功能。\n需要再请求一次吗？",
                                6, Manifest.permission.RECORD_AUDIO);
                    }
                    break;
                case R.id.iv_send_image://发图片
                    // The combined image and video count is checked first. The picker is then
                    // allowed 18 minus the number of videos, so 3 videos leave room for 15 images.
                    if (mHybridAdapter.getCount() >= MAX_HYBRID_COUNT) {
                        toast("最多发送图片和视频数" + MAX_HYBRID_COUNT + "个");
                        return;
                    }
                    int maxCount = MAX_HYBRID_COUNT - mVideoList.size();
                    Intent intent = new Intent(TSendGiftActivity.this, CameraAlbumActivity.class);
                    intent.putExtra("maxCount", maxCount);
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                    break;
                case R.id.iv_send_video://发视频
                    // Only the combined count is checked; a new video can bring the total to the
                    // cap.
                    if (mHybridAdapter.getCount() >= MAX_HYBRID_COUNT) {
                        toast("最多发送图片和视频数" + MAX_HYBRID_COUNT + "个");
                        return;
                    }

                    // The chosen file path comes back as the "videoPath" extra under
                    // VIDEO_REQUEST_CODE.
                    Intent intent_video = new Intent(TSendGiftActivity.this, TChooseVideoDialogActivity.class);
                    startActivityForResult(intent_video, VIDEO_REQUEST_CODE);
                    break;
                case R.id.iv_send_gift://发送礼物
                    proc_sendGift();
                    break;
            }
        }
    };

    //图片列表点击
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = parent.getItemAtPosition(position);
            if (object != null) {
                TGiftHybridImage image = (TGiftHybridImage) object;
                if (!StringUtils.IsEmpty(image.getFilePath())) {
                    if (image.isVideo()) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse("file://" + image.getFilePath()), "video/*");
                        startActivity(i);
                    } else {
                        if (null != mImageList && mImageList.size() > 0) {
                            String[] imgList = new String[mImageList.size()];
                            // The start index stays 0 when the tapped path is not found in
                            // mImageList; on duplicate paths the last match wins.
                            int imagePosition = 0;
                            for (int i = 0; i < mImageList.size(); i++) {
                                imgList[i] = mImageList.get(i);
                                if (image.getFilePath().equals(mImageList.get(i))) {
                                    imagePosition = i;
                                }
                            }
                            Intent intent = new Intent(TSendGiftActivity.this, CImgsViewerActivity.class);
                            intent.putExtra(TAG_IMGS_VIEWER, imgList);
                            intent.putExtra(TAG_IMGS_VIEWER_INDEX, imagePosition);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    };

    private void cancelDialog() {
        // Confirming exit clears the application's chosen-image set before finishing, so the
        // picker starts empty next time; cancel only closes the dialog.
        dialog = new CustomDialog(TSendGiftActivity.this, R.style.cDialog);
        dialog.setContentView(R.layout.dialog_exit);
        Button bt_exit_determine = (Button) dialog.findViewById(R.id.bt_exit_determine);
        Button bt_exit_cancel = (Button) dialog.findViewById(R.id.bt_exit_cancel);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_exit_dialogcontent);
        tv_content.setText("退出此次编辑？");
        bt_exit_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_application.clearSysImgs();
                dialog.cancel();
                finish();
            }
        });
        bt_exit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 删除语音的Dialog
     */
    private void deleteDialog(final String filePath) {
        // Confirming removes every clip whose path equals filePath, then refreshes the list. An
        // empty path just closes the dialog.
        delete_dialog = new CustomDialog(TSendGiftActivity.this, R.style.cDialog);
        delete_dialog.setContentView(R.layout.dialog_exit);
        Button bt_exit_determine = (Button) delete_dialog.findViewById(R.id.bt_exit_determine);
        Button bt_exit_cancel = (Button) delete_dialog.findViewById(R.id.bt_exit_cancel);
        TextView tv_content = (TextView) delete_dialog.findViewById(R.id.tv_exit_dialogcontent);
        tv_content.setText("确定删除此项？");
        bt_exit_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.IsEmpty(filePath)) {
                    delete_dialog.cancel();
                } else {
                    if (null == mAudioList) {
                        return;
                    } else {
                        // Removal goes through the iterator because removing from the list while
                        // looping over it would throw ConcurrentModificationException.
                        Iterator<TGiftAudio> audioIterator = mAudioList.iterator();
                        while (audioIterator.hasNext()) {
                            if (filePath.equals(audioIterator.next().getFilePath())) {
                                audioIterator.remove();
                            }
                        }

                    }

                    mAudioAdapter.replaceAll(mAudioList);
                    mAudioAdapter.notifyDataSetChanged();
                    delete_dialog.cancel();
                }
            }
        });
        bt_exit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete_dialog.cancel();
            }
        });
        delete_dialog.show();
    }


    /**
     * 删除图片或视频的Dialog
     */
    private void deleteHybridDialog(final String filePath) {
        // Confirming rebuilds the grid list without the matching entries. The path is also dropped
        // from mVideoList or mImageList, and images are removed from the application's chosen set,
        // so a later image pick and the upload no longer include the deleted file.
        delete_hybrid_dialog = new CustomDialog(TSendGiftActivity.this, R.style.cDialog);
        delete_hybrid_dialog.setContentView(R.layout.dialog_exit);
        Button bt_exit_determine = (Button) delete_hybrid_dialog.findViewById(R.id.bt_exit_determine);
        Button bt_exit_cancel = (Button) delete_hybrid_dialog.findViewById(R.id.bt_exit_cancel);
        TextView tv_content = (TextView) delete_hybrid_dialog.findViewById(R.id.tv_exit_dialogcontent);
        tv_content.setText("确定删除此项？");
        bt_exit_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.IsEmpty(filePath)) {
                    delete_hybrid_dialog.cancel();
                } else {
                    if (null == mHybridList) {
                        return;
                    } else {
                        ArrayList<TGiftHybridImage> newList = new ArrayList<>();
                        for (TGiftHybridImage hybrid : mHybridList) {
                            if (filePath.equals(hybrid.getFilePath())) {
                                if (hybrid.isVideo() && mVideoList.contains(filePath)) {
                                    mVideoList.remove(filePath);
                                }
                                if (!hybrid.isVideo() && mImageList.contains(filePath)) {
                                    mImageList.remove(filePath);
                                    m_application.removeSysImg(filePath);
                                }
                            } else {
                                newList.add(hybrid);
                                mHybridList = newList;
                            }
                        }
                        // The adapter receives newList, the entries whose path differs from
                        // filePath.
                        mHybridAdapter.replaceAll(newList);
                        mHybridAdapter.notifyDataSetChanged();
                    }
                    delete_hybrid_dialog.cancel();
                }
            }
        });
        bt_exit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete_hybrid_dialog.cancel();
            }
        });
        delete_hybrid_dialog.show();
    }

    /**
     * Rebuilds the grid from scratch, videos first and then images: videos [v1] and images [a, b]
     * give v1 (video), a, b.
     */
    private void refreshGridView() {
        mHybridList = new ArrayList<>();
        for (String filePath : mVideoList) {
            TGiftHybridImage image = new TGiftHybridImage();
            image.setVideo(true);
            image.setFilePath(filePath);
            mHybridList.add(image);
        }
        for (String filePath : mImageList) {
            TGiftHybridImage image = new TGiftHybridImage();
            image.setVideo(false);
            image.setFilePath(filePath);
            mHybridList.add(image);
        }
        mHybridAdapter.replaceAll(mHybridList);
        mHybridAdapter.notifyDataSetChanged();
    }

    private void proc_sendGift() {
        // Checks run in order (title, content, then a box when sharing), and only the first
        // failure is shown.
        if (StringUtils.IsEmpty(et_gift_title.getText().toString())) {
            toast("标题不能为空");
        } else if (StringUtils.IsEmpty(et_gift_content.getText().toString())) {
            toast("内容不能为空");
        } else if (isShowShare && (mBox == null || mBox.getId() <= 0)) {
            toast("请选择礼物箱");
        } else {
            //发送文件
            //发送礼物
            showProgress(true);
            // Result lists are reset before uploading so that ids from an earlier attempt are not
            // sent.
            uploadResult_audio = new ArrayList<>();
            uploadResult_image = new ArrayList<String>();
            uploadResult_video = new ArrayList<>();
            uploadFiles();
        }
    }

    private String batchId = "";
    private ArrayList<String> uploadResult_audio = null;//音频
    private ArrayList<String> uploadResult_image = null;//图片
    private ArrayList<String> uploadResult_video = null;//视频
    /**
     * 上传文件
     */
    private void uploadFiles() {
        m_application.cleanCompressMap();

        ArrayList<SmartFile> smartFileList = new ArrayList();
        //语音文件
        for (TGiftAudio audio : mAudioList) {
            // Each file is queued with its local path and the upload URL built from "/file".
            // Reserved1 carries the file type so the batch handler can sort the returned server
            // ids.
            SmartFile smartFile = new SmartFile(audio.getFilePath(), m_application.getFileUploadServerURL("/file"), audio.getFilePath());
            smartFile.setReserved1(FILE_TYPE_VOICE);
            smartFileList.add(smartFile);
        }
        //图片
        for (String image : mImageList) {
            SmartFile smartFile = new SmartFile(image, m_application.getFileUploadServerURL("/file"), image);
            smartFile.setReserved1(FILE_TYPE_PIC);
            smartFile.setFileType("image");
            smartFileList.add(smartFile);
        }
        //视频
        for (String video : mVideoList) {
            SmartFile smartFile = new SmartFile(video, m_application.getFileUploadServerURL("/file"), video);
            smartFile.setReserved1(FILE_TYPE_VIDEO);
            smartFile.setFileType("video");
            smartFileList.add(smartFile);
        }

        // With no files, the gift is sent straight away with empty result lists and no upload.
        int smartLength;
        int audioLength = (mAudioList != null) ? mAudioList.size() : 0;
        int imageLength = (mImageList != null) ? mImageList.size() : 0;
        int videoLength = (mVideoList != null) ? mVideoList.size() : 0;
        smartLength = audioLength + imageLength + videoLength;
        if (smartLength <= 0) {
            sendGift();
        } else {
            // The batch id is the current time to the second (yyyyMMdd_HHmmss); the result handler
            // ignores batches carrying any other id.
            SmartFile[] smartFiles = smartFileList.toArray(new SmartFile[smartLength]);
            // batchId去当前时间作为唯一值
            batchId = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.CHINA).format(new Date(System.currentTimeMillis()));
            FileUploadProduceEvent fileUploadProduceEvent = new FileUploadProduceEvent();
            fileUploadProduceEvent.setFiles(smartFiles);
            fileUploadProduceEvent.setBatchId(batchId);
            // The upload is requested as one batch; its outcome arrives as a
            // FileUploadResultBatchEvent handled below.
            fileUploadProduceEvent.setNeedBatch(true);
            EventBus.getDefault().post(fileUploadProduceEvent);
        }
    }


    /**
     * Posts the gift to the school's presents endpoint using the ids collected from the upload.
     */
    private void sendGift() {
        User mUser = m_application.getLogonUser();
        if (mUser != null) {
            long schoolId = mUser.getLastSchoolId();
            // Without a last school id, no request is made: the progress hides and a toast says why.
            if (schoolId == 0) {
                showProgress(false);
                toast("发送失败：未加入园所");
                return;
            }
            // The URL is the API server followed by "/txjy/", the school id and "/presents".
            String url = m_application.getApisServerURL() + "/txjy/" + schoolId + "/presents";
            String title = "";
            if (StringUtils.NotEmpty(et_gift_title.getText().toString())) {
                title = et_gift_title.getText().toString();
            }
            String content = "";
            if (StringUtils.NotEmpty(et_gift_content.getText().toString())) {
                content = et_gift_content.getText().toString();
            }
            //未加入园所，只能给自己发
            if (recvuserIds != null && recvuserIds.size() == 0) {
                recvuserIds.add(m_application.getLogonUserId());
            }

            //请求参数
            SmartParams params = new SmartParams();
            params.put("recvuserids", recvuserIds);
            params.put("title", title);
            params.put("content", content);
            // Only non-empty id lists are sent, so a gift without media carries no audios, images
            // or videos keys.
            if (uploadResult_audio != null && uploadResult_audio.size() > 0) {
                params.put("audios", uploadResult_audio);
            }
            if (uploadResult_image != null && uploadResult_image.size() > 0) {
                params.put("images", uploadResult_image);
            }
            if (uploadResult_video != null && uploadResult_video.size() > 0) {
                params.put("videos", uploadResult_video);
            }
            // boxid is included only for a chosen box with a positive id.
            if (mBox != null && mBox.getId() > 0) {
                params.put("boxid", mBox.getId());
            }
            params.put("extra", extra);

            //提交礼物
            m_smartClient.post(url, params, new SmartCallback<Result>() {
                // The toast depends on a non-null response, but the navigation happens either way:
                // the web viewer when showUrl is set, titled by extra, or else the home page, then
                // this screen finishes.
                @Override
                public void onSuccess(int statusCode, Result response) {
                    if (response != null) {
                        toast("发送成功");
                    }
                    showProgress(false);
                    if (StringUtils.NotEmpty(showUrl)) {
                        Intent intent_user = new Intent(TSendGiftActivity.this, WebViewer.class);
                        intent_user.putExtra("WEBVIEW.TITLE", extra == 1 ? "园长妈妈说的话" : "礼物时间轴");
                        intent_user.putExtra("WEBVIEW.URL", showUrl);
                        startActivity(intent_user);
                    } else {
                        startActivity(new Intent(TSendGiftActivity.this, THomePageActivity.class));
                    }
                    finish();
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                    showProgress(false);
                    logger.error("failure : " + statusCode + "," + error_msg);
                    toast("发送失败：" + statusCode + "," + error_msg);
                    // A status equal to IConfig.API_ERRCODE_TOKEN_INVALID, or 4, also triggers
                    // tokenInvalid after the failure toast.
                    if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID || statusCode == 4) {
                        tokenInvalid();
                    }
                }
            }, Result.class);
        } else {
            // Without a logged-in user, no request is made and the progress indicator is hidden.
            showProgress(false);
            toast("发送失败：未登录");
        }
    }

    /**
     * 选择好老师和部门后的回调
     */
    public void onEventMainThread(EventSelectTeachers res) {
        // Replaces the selection and refreshes the recipient ids and text; an empty selection
        // falls back to the logged-in user.
        if (res != null) {
            selectTeachers = res.getTeachers();
            showSelectTeacherName();
        }
    }

    public void onEventMainThread(EventSpeechVoice res) {
        Log.i("xxaxx", "nonce=" + res.getTaskId() + ", content=" + res.getContent());
        if (StringUtils.NotEmpty(res.getTaskId())) {
            // A missing recognition result clears the target field instead of leaving it
            // unchanged.
            String content = com.lanratra.android.common.ui.utility.StringUtils.NotEmpty(res.getContent()) ? res.getContent() : "";
            if ("GIFTTITLE".equals(res.getTaskId())) {
                et_gift_title.setText(content);
            } else if ("GIFTCONTENT".equals(res.getTaskId())) {
                et_gift_content.setText(content);
            }
        }
    }

    /**
     * 文件上传批处理
     */
    public void onEventMainThread(FileUploadResultBatchEvent event) {
        logger.info("onEventMainThread -- FileUploadResultBatchEvent]");
        // Only the batch started by uploadFiles is handled, matched on its batchId.
        if (StringUtils.NotEmpty(event.getBatchId()) && batchId.equals(event.getBatchId())) {
            uploadResult_audio = new ArrayList<>();
            uploadResult_image = new ArrayList<>();
            uploadResult_video = new ArrayList<>();
            // Keys follow mImageList order, using the compressed path when the application holds
            // one. Values start as "" and are filled as server ids arrive.
            imagesMap = new LinkedHashMap();
            for (int i = 0; i < mImageList.size(); i++) {
                if (m_application.isContainerCompress(mImageList.get(i))) {
                    imagesMap.put(m_application.getCompressValue(mImageList.get(i)), "");
                } else {
                    imagesMap.put(mImageList.get(i), "");
                }
            }

            SmartFile[] smartFiles = event.getFiles();
            for (SmartFile smartfile : smartFiles) {
                // The first file that is not done aborts the whole send, and sendGift is never
                // called.
                if (!smartfile.isDone()) {//只要有一个失败就结束上传
                    toast("文件上传失败:" + smartfile.getFilePath());
                    showProgress(false);
                    return;
                } else if (smartfile.getReserved1() != null) {
                    switch ((Integer) smartfile.getReserved1()) {
                        case FILE_TYPE_PIC://图片
                            // An image id is stored only when its path matches a key, so ids land
                            // in the original image order; an unmatched key keeps "".
                            if (imagesMap.containsKey(smartfile.getFilePath())) {
                                imagesMap.put(smartfile.getFilePath(), smartfile.getServerFileId());
                            }
                            break;
                        case FILE_TYPE_VOICE://语音
                            uploadResult_audio.add(smartfile.getServerFileId());
                            break;
                        case FILE_TYPE_VIDEO://视频
                            uploadResult_video.add(smartfile.getServerFileId());
                            break;
                    }
                }
            }

            // The image ids are copied out in map order, one per picked image.
            Iterator<Map.Entry<String, String>> it = imagesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                uploadResult_image.add(entry.getValue());
            }

            //只要有一个失败，就结束此次提交
            int audioSize = (mAudioList != null) ? mAudioList.size() : 0;
            int imageSize = (mImageList != null) ? mImageList.size() : 0;
            int videoSize = (mVideoList != null) ? mVideoList.size() : 0;
            // Any difference between the expected file count and the returned one is treated as a
            // failed upload.
            if (audioSize + imageSize + videoSize != smartFiles.length) {
                toast("文件上传失败");
                showProgress(false);
                return;
            }

            sendGift();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit confirmation instead of leaving directly; the dialog's confirm
        // button calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelDialog();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 用来监听服务是否正常开启
     */
    private class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to PlayService.PlayBinder to reach the service, which is then
            // shared through AppCache.
            PlayService playService = ((PlayService.PlayBinder) service).getService();
            Log.e("onServiceConnected----", "onServiceConnected");
            AppCache.setPlayService(playService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
}
