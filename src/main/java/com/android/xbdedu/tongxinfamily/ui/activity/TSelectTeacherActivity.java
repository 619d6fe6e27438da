/*
 * Lets the user pick teachers from the logged-on user's last school and passes the picks back
 * through the default EventBus. The lifecycle hooks inflate the layout, find the views, attach
 * listeners, create an adapter over an empty list, and then fetch the school's teachers over HTTP.
 * Row taps and the select-all box both change one shared selection list, then refresh the
 * next-button label with the count and redraw the rows. Each row's check icon is read from that
 * list. Pressing next posts the selection and closes the screen, but only when at least one
 * teacher is picked.
 */
package com.android.xbdedu.tongxinfamily.ui.activity;

import com.lanratra.android.common.IConfig;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.event.EventSelectTeachers;
import com.android.xbdedu.tongxinfamily.persist.TTeacherItem;
import com.android.xbdedu.tongxinfamily.response.SelectTeacherResult;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartParams;
import com.lanratra.android.common.ui.adapter.ZuvAdapter;
import com.lanratra.android.common.ui.adapter.ZuvViewHolder;
import com.lanratra.android.common.ui.utility.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSelectTeacherActivity extends UBaseActivity
{
    private Logger logger = LoggerFactory.getLogger(TSelectTeacherActivity.class);

    private MyKidApplication m_application;
    private SmartClient m_smartClient;

    private TextView tv_select_next;
    private CheckBox cb_select_all;
    private ListView lv_select_teacher;

    private LinearLayout ll_select_next;

    /**
     * Starts empty for the adapter, then is replaced by the server's list on success; select-all
     * copies from it.
     */
    private List<TTeacherItem> m_teacherList;
    /**
     * Holds the current picks and is tested with contains, so matching follows
     * TTeacherItem.equals. The row icons, the button label and the posted event all read this
     * list.
     */
    private List<TTeacherItem> m_selectList;

    private ZuvAdapter<TTeacherItem> m_adapter;
    /**
     * Ids handed in by the caller; once the list loads, teachers whose user id appears here start
     * out selected.
     */
    private ArrayList<Long> m_selectIds;

    /**
     * Inflates the layout before find() looks up views by id, and creates the HTTP client that
     * getTeachers needs.
     */
    @Override public void prev(Bundle savedInstanceState)
    {
        super.prev(savedInstanceState);
        init(R.layout.activity_select_teacher);

        m_application = (MyKidApplication) getApplication();
        m_smartClient = new SmartClient(m_application);
    }

    @Override public void find()
    {
        tv_select_next = (TextView) getView(R.id.tv_select_next);
        cb_select_all = (CheckBox) getView(R.id.cb_select_all);
        lv_select_teacher = (ListView) getView(R.id.lv_select_teacher);

        ll_select_next = (LinearLayout) getView(R.id.ll_select_next);
    }

    @Override public void bind()
    {
        cb_select_all.setOnCheckedChangeListener(onCheckedChangeListener);
        lv_select_teacher.setOnItemClickListener(onItemClickListener);

        ll_select_next.setOnClickListener(onClickListener);
    }

    /**
     * One listener serves the next area and the title-bar back text and image, telling them apart
     * by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override public void onClick(View v)
        {
            switch (v.getId()) {
            case R.id.ll_select_next:
                // An empty selection shows a toast and keeps the screen open instead of posting.
                if (null == m_selectList || m_selectList.size() == 0) {
                    toast("至少选择一名发送者");
                    return;
                }

                // The event carries the selection list object as it is.
                EventBus.getDefault().post(new EventSelectTeachers(m_selectList));
                finish();
                break;
            case R.id.main_title_bar_left_txt:
                finish();
                break;
            }
        }
    };

    @Override public void rend()
    {
        setCenterTitle(R.string.select_teacher);
        setLeftTitle(getResources().getString(R.string.public_title_back), onClickListener);
        setLeftImage(R.mipmap.ic_main_title_back, onClickListener);
        m_selectList = new ArrayList<TTeacherItem>();
        // Reads the caller's preselected ids; the cast assumes the extra was stored as an
        // ArrayList of Long.
        m_selectIds = (ArrayList<Long>) getIntent().getSerializableExtra("selectIds");
        m_teacherList = new ArrayList<TTeacherItem>();
        // The adapter is built on the still-empty list; getTeachers later fills it through
        // replaceAll.
        m_adapter = new ZuvAdapter<TTeacherItem>(this, m_teacherList, R.layout.item_select_teacher)
        {
            @Override public void convert(ZuvViewHolder holder, TTeacherItem teacher, int position)
            {
                holder.setText(R.id.tv_select_name, StringUtils.NotEmpty(teacher.getTeachername()) ? teacher.getTeachername() : "");
                // The icon depends only on membership in the selection, so each
                // notifyDataSetChanged shows the current picks.
                holder.setBackgroundResource(R.id.iv_select_check, m_selectList.contains(teacher) ? R.mipmap.icon_checkbox_selected : R.mipmap.icon_checkbox_default);
            }
        };
        lv_select_teacher.setAdapter(m_adapter);
    }

    @Override public void post()
    {
        getTeachers();
    }

    @Override public void destroy()
    {

    }

    /**
     * Each tap toggles that teacher in or out of the selection, then refreshes the label and the
     * rows.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Object item = parent.getItemAtPosition(position);
            if (null != item) {
                TTeacherItem teacher = (TTeacherItem) item;
                if (m_selectList.contains(teacher)) {
                    m_selectList.remove(teacher);
                } else {
                    m_selectList.add(teacher);
                }

                // With three picks the label reads "下一步 ( 3人 ) "; with none it falls back to plain
                // "下一步".
                tv_select_next.setText(m_selectList != null && m_selectList.size() > 0 ? "下一步 ( " + m_selectList.size() + "人 ) " : "下一步");

                m_adapter.notifyDataSetChanged();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // copy so that deselecting items does not shrink the teacher list itself
            m_selectList = isChecked ? (m_teacherList != null ? new ArrayList<TTeacherItem>(m_teacherList) : null) : new ArrayList<TTeacherItem>();

            tv_select_next.setText(m_selectList != null && m_selectList.size() > 0 ? "下一步 ( " + m_selectList.size() + "人 ) " : "下一步");

            // Redraws the rows so every check icon follows the new selection.
            m_adapter.notifyDataSetChanged();
        }
    };

    /**
     * Loads the school's selectable teachers, preselects the caller's ids and refreshes the list.
     */
    public void getTeachers()
    {
        User mUser = m_application.getLogonUser();

        // Sends no request when no user is logged on or the last school id is 0, so the list stays
        // empty.
        if (mUser == null || mUser.getLastSchoolId() == 0) {
            return;
        }

        long schoolId = mUser.getLastSchoolId();

        // The school id goes into the path, and no query parameters are added.
        String url = m_application.getApisServerURL() + "/nsm/schools/" + schoolId + "/teachers/select";

        SmartParams params = new SmartParams();

        m_smartClient.get(url, params, new SmartCallback<SelectTeacherResult>() {
            @Override public void onSuccess(int statusCode, SelectTeacherResult result)
            {
                if (null != result && null != result.getData()) {
                    List<TTeacherItem> teachers = result.getData().getSelects();
                    m_teacherList = teachers;
                    if (null != m_teacherList && m_teacherList.size() > 0) {
                        for (TTeacherItem teacher : m_teacherList) {
                            // Matches each teacher's user id against the passed-in ids and adds
                            // hits to the existing selection.
                            if (m_selectIds.contains(teacher.getUserid())) {
                                m_selectList.add(teacher);
                            }
                        }
                    }

                    tv_select_next.setText(m_selectList != null && m_selectList.size() > 0 ? "下一步 ( " + m_selectList.size() + "人 ) " : "下一步");

                    // Loads the fetched teachers into the adapter so the rows show them with their
                    // preselected icons.
                    m_adapter.replaceAll(teachers);
                    m_adapter.notifyDataSetChanged();
                }
            }

            @Override public void onFailure(int statusCode, String content)
            {
                logger.error("failure : " + statusCode + "," + content);
                // The token-invalid code and status 4 both go to tokenInvalid(); any other failure
                // is only logged.
                if (statusCode == IConfig.API_ERRCODE_TOKEN_INVALID || statusCode == 4) {
                    tokenInvalid();
                }
            }
        }, SelectTeacherResult.class);
    }
}
