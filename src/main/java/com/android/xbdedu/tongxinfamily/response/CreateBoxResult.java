/*
 * Response to creating a gift box; the nested data carries the new box id, read through
 * getData().getBoxid().
 */
package com.android.xbdedu.tongxinfamily.response;

import com.lanratra.android.common.response.Result;

/**
 * 新建礼物箱的 id
 */
public class CreateBoxResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private long boxid;

        public long getBoxid() {
            return boxid;
        }
    }
}
