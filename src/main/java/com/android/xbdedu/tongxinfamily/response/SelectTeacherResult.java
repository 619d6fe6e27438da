/*
 * Response listing a school's selectable teachers in data.selects. Because TTeacherItem equality
 * uses only userid, duplicate entries can be recognised by id.
 */
package com.android.xbdedu.tongxinfamily.response;

import com.android.xbdedu.tongxinfamily.persist.TTeacherItem;
import com.lanratra.android.common.response.Result;

import java.util.List;

/**
 * 学校可选择的老师
 */
public class SelectTeacherResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<TTeacherItem> selects;

        public List<TTeacherItem> getSelects() {
            return selects;
        }
    }
}
