package com.lanratra.android.common.persist;

/**
 * A pushed notice kept in the local database (table NoticeMessage). ot is the business type
 * (IConfig.TYPE_OT_*), oi the object id, state 0 unread / 1 read.
 */
public class NoticeMessage {

    private int id;
    private int ot;
    private long oi;
    private long presentid;
    private int state;
    private String head;
    private String msg;

    public int getId() {
        return id;
    }

    public int getOt() {
        return ot;
    }

    public void setOt(int ot) {
        this.ot = ot;
    }

    public long getOi() {
        return oi;
    }

    public void setOi(long oi) {
        this.oi = oi;
    }

    public long getPresentid() {
        return presentid;
    }

    public void setPresentid(long presentid) {
        this.presentid = presentid;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
