/*
 * Response carrying one page of square messages as a list of TSquareNew inside the nested data
 * object, read through getData().getItems().
 */
package com.android.xbdedu.tongxinfamily.response;

import com.android.xbdedu.tongxinfamily.persist.TSquareNew;
import com.lanratra.android.common.response.Result;

import java.util.List;

/**
 * 广场消息分页
 */
public class SquareNewsResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<TSquareNew> items;

        public List<TSquareNew> getItems() {
            return items;
        }
    }
}
