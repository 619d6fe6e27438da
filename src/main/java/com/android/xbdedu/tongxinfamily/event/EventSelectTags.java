/*
 * Event object that carries a list of chosen TBox items; the list reference is stored as given,
 * not copied.
 */
package com.android.xbdedu.tongxinfamily.event;

import com.android.xbdedu.tongxinfamily.persist.TBox;

import java.util.ArrayList;

public class EventSelectTags {
    private ArrayList<TBox> chooseList;

    public EventSelectTags(ArrayList<TBox> chooseList) {
        this.chooseList = chooseList;
    }

    public ArrayList<TBox> getChooseList() {
        return chooseList;
    }

    public void setChooseList(ArrayList<TBox> chooseList) {
        this.chooseList = chooseList;
    }
}
