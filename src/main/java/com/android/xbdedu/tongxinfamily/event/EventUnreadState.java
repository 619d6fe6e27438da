package com.android.xbdedu.tongxinfamily.event;

/**
 * Event object carrying three values set together in the constructor: an otType int, a boolean
 * state and an unread count. Each value can be read and replaced separately through its getter and
 * setter.
 */
public class EventUnreadState {

    private int otType;
    private boolean state;
    private int unreadCount;
    public EventUnreadState(int otType, boolean state, int unreadCount) {
        this.otType = otType;
        this.state = state;
        this.unreadCount = unreadCount;
    }

    public int getOtType() {
        return otType;
    }

    public void setOtType(int otType) {
        this.otType = otType;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
