package com.android.xbdedu.tongxinfamily.event;

import com.android.xbdedu.tongxinfamily.persist.TTeacherItem;

import java.util.List;

/**
 * Event object that carries a list of TTeacherItem entries; the list reference passed in is kept
 * as it is, without copying.
 */
public class EventSelectTeachers {

    private List<TTeacherItem> teachers;

    public EventSelectTeachers(List<TTeacherItem> teachers) {
        this.teachers = teachers;
    }

    public List<TTeacherItem> getTeachers() {
        return teachers;
    }

    public void setTeachers(List<TTeacherItem> teachers) {
        this.teachers = teachers;
    }
}
