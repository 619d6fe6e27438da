/*
 * Result subtype whose payload maps Integer keys to Boolean flags in a TreeMap, so iterating it
 * follows ascending key order.
 */
package com.android.xbdedu.tongxinfamily.response;

import com.lanratra.android.common.response.Result;

import java.util.TreeMap;

public class NotifyManageStatusResult extends Result {


    private TreeMap<Integer,Boolean> payload;

    public TreeMap<Integer, Boolean> getPayload() {
        return payload;
    }

    public void setPayload(TreeMap<Integer, Boolean> payload) {
        this.payload = payload;
    }
}
