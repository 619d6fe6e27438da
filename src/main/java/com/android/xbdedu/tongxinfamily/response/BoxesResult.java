/*
 * Response body extending Result, with a nested data object holding the list of gift boxes;
 * callers read it through getData().getItems().
 */
package com.android.xbdedu.tongxinfamily.response;

import com.android.xbdedu.tongxinfamily.persist.TBox;
import com.lanratra.android.common.response.Result;

import java.util.List;

/**
 * 礼物箱列表
 */
public class BoxesResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<TBox> items;

        public List<TBox> getItems() {
            return items;
        }
    }
}
