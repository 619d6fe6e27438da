/*
 * Lets the user page through the images the application holds as chosen and untick any they want
 * to drop. rend fills a ViewPager from that list and starts a path-to-flag map with every path
 * ticked. page is the 1-based index into imagelist that the page-change listener, the checkbox
 * listener and the delete action all share. Leaving through back or complete calls removeImages,
 * which drops unticked paths from the application's list before the result is returned. A delete
 * popup instead removes the current entry by index from the application's selected images and
 * refreshes the adapter. Tapping an image toggles the top and bottom bars.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zuv.android.manager.WinMan;
import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.ui.adapter.PreviewImageBrowserAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 照片预览
 */
public class CameraPreviewImageBrowserActivity extends UBaseActivity implements PreviewImageBrowserAdapter.ImageBrowserListener ,MyKidConfig{
    private static Logger logger = LoggerFactory.getLogger(CameraPreviewImageBrowserActivity.class);
    private ViewPager vp_imagebrowser;
    private TextView tv_back_imagebrowser, tv_right_imagebrowser, tv_imagebrowser_checkcount,
            tv_imagebrowser_del,tv_imagebrowser_complete;
    private RelativeLayout rl_imagebrowser_upperpart, rl_imagebrowser_lowerport;
    private CheckBox cb_imagebrowser;
    /**
     * position is the start index from the intent, count the list size, and page the 1-based
     * current page shown as "page/count"; page is 0 only when the list is empty.
     */
    private int position = 0, count = 0, page = 0;
    private List<String> imagelist;
    private PreviewImageBrowserAdapter adapter;
    /**
     * false means the bars are visible now, so the next tap hides them.
     */
    private boolean showstate = false;
    private View view;
    private PopupWindow popuWindow;
    private Button bt_deletepost_delete, bt_deletepost_cancel;
    private TextView tv_deletepost_hint;
    /**
     * Maps each image path to true when it is ticked to keep and false when it is unticked to
     * remove on exit; duplicate paths share one entry.
     */
    private Map<String,Boolean> removeMap;

    private MyKidApplication m_application;
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        init(R.layout.activity_imagebrowser);
        m_application = (MyKidApplication) getApplication();

    }

    public void find() {
        vp_imagebrowser = (ViewPager) findViewById(R.id.vp_imagebrowser);
        rl_imagebrowser_upperpart = (RelativeLayout) findViewById(R.id.rl_imagebrowser_upperpart);
        rl_imagebrowser_lowerport = (RelativeLayout) findViewById(R.id.rl_imagebrowser_lowerport);
        tv_back_imagebrowser = (TextView) findViewById(R.id.tv_back_imagebrowser);
        tv_right_imagebrowser = (TextView) findViewById(R.id.tv_right_imagebrowser);
        tv_imagebrowser_del = (TextView) findViewById(R.id.tv_imagebrowser_del);
        tv_imagebrowser_checkcount = (TextView) findViewById(R.id.tv_imagebrowser_checkcount);
        tv_imagebrowser_complete = (TextView) findViewById(R.id.tv_imagebrowser_complete);
        cb_imagebrowser = (CheckBox) findViewById(R.id.cb_right_imagebrowser);
        // The delete text starts hidden, so its popup opens only if something makes the view
        // visible again.
        tv_imagebrowser_del.setVisibility(View.GONE);
    }

    public void bind() {
        tv_back_imagebrowser.setOnClickListener(listener);
        tv_imagebrowser_complete.setOnClickListener(listener);
        tv_imagebrowser_del.setOnClickListener(listener);
        vp_imagebrowser.setOnPageChangeListener(onPageChangeListener);
        cb_imagebrowser.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void rend() {
        getIntentData();
        imagelist = m_application.getSysImgsChoosed();
        removeMap = new HashMap<String, Boolean>();
        // Every path starts ticked, so the counter set below starts equal to count.
        for(String str:imagelist){
            removeMap.put(str,true);
        }
        position = getIntent().getIntExtra("position", 0);
        adapter = new PreviewImageBrowserAdapter(this, imagelist, true);
        adapter.setImageBrowserListener(this);
        vp_imagebrowser.setAdapter(adapter);
        vp_imagebrowser.setCurrentItem(position);
        count = imagelist != null ? imagelist.size() : 0;
        // Example: position 2 with 5 images gives page 3 and the label "3/5"; position 0 with no
        // images gives "0/0".
        page = position == 0 && count == 0 ? 0 : position + 1;
        tv_right_imagebrowser.setText(page + "/" + count);
        tv_imagebrowser_checkcount.setText(String.valueOf(count));
    }

    public void post() {

    }

    public void destroy() {

    }

    private void getIntentData() {
        getIntent();
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent_back;
            switch (v.getId()) {
                case R.id.tv_back_imagebrowser:
                    // removeImages runs before finish so the application's list is already trimmed
                    // when the caller handles RESULT_OK.
                    removeImages();
                    intent_back = new Intent();
                    CameraPreviewImageBrowserActivity.this.setResult(Activity.RESULT_OK , intent_back);
                    CameraPreviewImageBrowserActivity.this.finish();
                    break;
                case R.id.tv_imagebrowser_del:
                    //删除
                    initPopupWindow(v);
                    break;
                case R.id.tv_imagebrowser_complete:
                    removeImages();
                    intent_back = new Intent();
                    CameraPreviewImageBrowserActivity.this.setResult(Activity.RESULT_OK , intent_back);
                    CameraPreviewImageBrowserActivity.this.finish();
                    break;
                default:
                    break;
            }

        }
    };

    private void proc_del_choosed(){
        logger.info("删除照片:postion=" + position + ",page=" + page);
        // Clamps page to the list size, e.g. page 6 with 4 images becomes 4, so the removal below
        // takes index 3, the last entry.
        if (page >= m_application.getSelectedImages().size())
            page = m_application.getSelectedImages().size();
        // This is remove by index, so page must be at least 1 here.
        m_application.getSelectedImages().remove(page-1);
        imagelist = m_application.getSelectedImages();
        // An empty list closes the screen without setting a result or refreshing the pager.
        if (imagelist.size()==0)
            finish();
        else{
            count = imagelist != null ? imagelist.size() : 0;
            tv_right_imagebrowser.setText(page + "/" + count);
            tv_imagebrowser_checkcount.setText(String.valueOf(count));
            // The adapter needs the new list before the refresh, or the pager would still show the
            // removed image.
            adapter.setImageList(imagelist);
            adapter.notifyDataSetChanged();
        }
    }
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int selectedPosition) {
            // Converts the pager's 0-based index to the 1-based page, e.g. index 0 becomes page 1.
            page = selectedPosition == 0 && count == 0 ? 0 : selectedPosition + 1;
            tv_right_imagebrowser.setText(page + "/" + count);
            // Restores the checkbox from the map; a path missing from the map leaves the checkbox
            // as it was. setChecked also fires the checked listener, which recounts.
            if (removeMap.containsKey(imagelist.get(page - 1)) && removeMap.get(imagelist.get(page - 1))) {
                cb_imagebrowser.setChecked(true);
            } else if (removeMap.containsKey(imagelist.get(page - 1)) && !removeMap.get(imagelist.get(page - 1))) {
                cb_imagebrowser.setChecked(false);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The page>0 guard keeps page-1 from indexing -1 when the list is empty.
            if (isChecked&&page>0) {
                if (removeMap.containsKey(imagelist.get(page - 1)) && !removeMap.get(imagelist.get(page - 1))) {
                    removeMap.put(imagelist.get(page - 1), true);
                }
            } else if(!isChecked&&page>0){
                if (removeMap.containsKey(imagelist.get(page - 1)) && removeMap.get(imagelist.get(page - 1))) {
                    removeMap.put(imagelist.get(page - 1), false);
                }
            }
            // Recounts every true entry on each change rather than adjusting a running total, e.g.
            // 5 images with 2 unticked shows "3".
            int m_count = 0;
            for(Map.Entry<String, Boolean> entry:removeMap.entrySet()){
                if(entry.getValue()){
                    m_count++;
                }
            }
            tv_imagebrowser_checkcount.setText(String.valueOf(m_count));
        }
    };

    /**
     * 点击图片，显示再次点击隐藏
     */
    @Override
    public void onIPZClick() {
        // When showstate is false both bars become GONE, then the flag flips, so alternate taps
        // hide and show them.
        rl_imagebrowser_upperpart.setVisibility(showstate ? View.VISIBLE : View.GONE);
        rl_imagebrowser_lowerport.setVisibility(showstate ? View.VISIBLE : View.GONE);
        showstate = !showstate;
    }

    @Override
    public void onILClick() {

    }

    /**
     * 初始化弹出框
     *
     * @param v 弹窗出现位置
     */
    private void initPopupWindow(View v) {
        // A throwaway RelativeLayout parent lets the root's layout params resolve without
        // attaching the inflated view.
        view = getLayoutInflater().inflate(R.layout.dialog_deletepost, new RelativeLayout(this), false);
        // Width fills the screen, height wraps the dialog content, and the window takes focus.
        popuWindow = new PopupWindow(view,  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        popuWindow.setOutsideTouchable(true);

        bt_deletepost_delete = (Button) view.findViewById(R.id.bt_deletepost_delete);
        bt_deletepost_cancel = (Button) view.findViewById(R.id.bt_deletepost_cancel);
        tv_deletepost_hint = (TextView) view.findViewById(R.id.tv_deletepost_hint);
        tv_deletepost_hint.setText(R.string.deletephoto);
        bt_deletepost_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proc_del_choosed();
                popuWindow.dismiss();
            }
        });
        bt_deletepost_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popuWindow.isShowing())
                    popuWindow.dismiss();
            }
        });
        // A transparent background lets outside touches dismiss the popup without drawing anything
        // behind it.
        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.transparent));
        popuWindow.setBackgroundDrawable(cd);


        // Measuring with UNSPECIFIED gives the popup's natural height before it is shown, which
        // the offset below needs.
        int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        int height = view.getMeasuredHeight();

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int rheight = rect.bottom;
        WinMan winman = new WinMan(this);
        int statusheight = winman.getStatusHeight();
        // The y offset is the visible frame bottom plus the status height minus the popup height,
        // e.g. 1800 + 60 − 300 = 1560.
        popuWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, rheight + statusheight - height);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass handling, so unticked images are still removed when leaving by
        // the system back key.
        removeImages();
    }

    private void removeImages(){
        for(Map.Entry<String, Boolean> entry:removeMap.entrySet()){
            // Only non-empty paths that the application still holds are checked, and only those
            // mapped to false are removed.
            if(StringUtils.NotEmpty(entry.getKey())&&m_application.containsSysImgs(entry.getKey())){
                if(!entry.getValue()){
                    m_application.removeSysImg(entry.getKey());
                }
            }
        }
    }
}
