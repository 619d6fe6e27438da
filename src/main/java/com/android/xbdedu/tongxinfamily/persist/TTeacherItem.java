/*
 * Selectable teacher entry whose identity is its userid alone. equals compares only userid, and
 * hashCode folds the 64-bit id into an int the same way Long.hashCode does, so name and icon never
 * affect set or map lookups.
 */
package com.android.xbdedu.tongxinfamily.persist;

/**
 * 可选择的老师；两个条目的 userid 相同即视为同一人。
 */
public class TTeacherItem {

    private long userid;
    private String teachername;
    private String iconfile;

    public long getUserid() {
        return userid;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public String getTeachername() {
        return teachername;
    }

    public void setTeachername(String teachername) {
        this.teachername = teachername;
    }

    public void setIconfile(String iconfile) {
        this.iconfile = iconfile;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TTeacherItem && userid == ((TTeacherItem) o).userid);
    }

    @Override
    public int hashCode() {
        return (int) (userid ^ (userid >>> 32));
    }
}
