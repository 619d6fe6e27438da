/*
 * Wraps one inflated row. The holder is stored as the row view's tag, so a recycled row gets it
 * back. Child views found by id are cached in a SparseArray. Each chainable setter looks up its
 * view through getView and returns this.
 */
package com.lanratra.android.common.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One inflated row, kept as the row view's tag, with its child views cached by id.
 */
public class ZuvViewHolder {

    private final SparseArray<View> m_views = new SparseArray<View>();
    private final View m_convertView;

    private ZuvViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Inflated with attachToRoot false, because the AdapterView adds the row itself.
        m_convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is what get checks to find this holder again when the row is recycled.
        m_convertView.setTag(this);
    }

    public static ZuvViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        // A null convertView, or one tagged with something else, falls through to a fresh
        // inflation.
        if (convertView != null && convertView.getTag() instanceof ZuvViewHolder) {
            return (ZuvViewHolder) convertView.getTag();
        }
        return new ZuvViewHolder(context, parent, layoutId);
    }

    public View getConvertView() {
        return m_convertView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = m_views.get(viewId);
        // An id not yet found is looked up in the row with findViewById, and a found view is then
        // served from the cache.
        if (view == null) {
            view = m_convertView.findViewById(viewId);
            m_views.put(viewId, view);
        }
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // at the caller.
        return (V) view;
    }

    public ZuvViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public ZuvViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ZuvViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }

    public ZuvViewHolder setBackgroundResource(int viewId, int resId) {
        getView(viewId).setBackgroundResource(resId);
        return this;
    }

    /**
     * Loads the image at uri (e.g. "file://...", "http://...") into the ImageView through UIL.
     */
    public ZuvViewHolder setImageResource(int viewId, String uri, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, (ImageView) getView(viewId), options);
        return this;
    }
}
