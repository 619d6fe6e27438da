/*
 * Backs an AdapterView with a list and one row layout: getView gets a ZuvViewHolder for a recycled
 * or new row, then passes it with the item to the subclass's convert to fill in.
 */
package com.lanratra.android.common.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over one row layout; subclasses fill each row in convert().
 */
public abstract class ZuvAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> datas;
    private final int m_layoutId;

    public ZuvAdapter(Context context, List<T> datas, int layoutId) {
        this.context = context;
        // A null list becomes an empty one, so getCount and getItem never meet null.
        this.datas = datas != null ? datas : new ArrayList<T>();
        this.m_layoutId = layoutId;
    }

    public abstract void convert(ZuvViewHolder holder, T item, int position);

    /**
     * The adapter shows the given list from now on (an empty one for null).
     */
    public void replaceAll(List<T> list) {
        datas = list != null ? list : new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the holder stored as the recycled row's tag, or else inflates a new row from
        // m_layoutId.
        ZuvViewHolder holder = ZuvViewHolder.get(context, convertView, parent, m_layoutId);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }
}
