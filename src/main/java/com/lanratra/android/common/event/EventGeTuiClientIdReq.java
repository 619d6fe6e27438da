/*
 * Immutable event holding one push client id, fixed at construction and read back through its only
 * getter.
 */
package com.lanratra.android.common.event;

/**
 * 上报推送客户端ID
 */
public class EventGeTuiClientIdReq {

    private final String clientId;

    public EventGeTuiClientIdReq(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
