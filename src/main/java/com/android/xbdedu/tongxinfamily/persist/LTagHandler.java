/*
 * Holds the settings for one tag in an MTextView: its text, a color int, a size int and the
 * OnLClickListener to call. The class only stores these values; the code that reads them decides
 * how they are applied, and the setters let the values change after the object is built.
 */
package com.android.xbdedu.tongxinfamily.persist;

import com.android.xbdedu.tongxinfamily.ui.view.MTextView;

public class LTagHandler {

    private String tagStr;

    private int color ;
    private int size ;

    /**
     * Stored by reference without a null check, so a caller can pass null.
     */
    private MTextView.OnLClickListener onLClickListener;

    public LTagHandler(String tagStr, int color, int size, MTextView.OnLClickListener onLClickListener) {
        this.tagStr = tagStr;
        this.color = color;
        this.size = size;
        this.onLClickListener = onLClickListener;
    }

    public String getTagStr() {
        return tagStr;
    }

    public void setTagStr(String tagStr) {
        this.tagStr = tagStr;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public MTextView.OnLClickListener getOnLClickListener() {
        return onLClickListener;
    }

    public void setOnLClickListener(MTextView.OnLClickListener onLClickListener) {
        this.onLClickListener = onLClickListener;
    }
}
