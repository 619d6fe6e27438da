/*
 * A ViewPager that swallows the IllegalArgumentException its touch interception can throw, and
 * draws a row of page dots over its pages. The dots are drawn in dispatchDraw after the children,
 * so they sit on top. setIsShowIndicator toggles them and forces a redraw.
 */
package com.android.xbdedu.tongxinfamily.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for PhotoView pages: PhotoView's pinch zoom can make ViewPager throw
 * IllegalArgumentException ("pointerIndex out of range") while intercepting; such events are not
 * intercepted. Optionally draws page dots at the bottom.
 */
public class HackyViewPager extends ViewPager {

    private boolean isShowIndicator = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event with the child, so the gesture goes on instead of
            // crashing.
            return false;
        }
    }

    public void setIsShowIndicator(boolean isShowIndicator) {
        this.isShowIndicator = isShowIndicator;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PagerAdapter adapter = getAdapter();
        // No dots are drawn when hidden, when there is no adapter, or when there are fewer than
        // two pages.
        if (!isShowIndicator || adapter == null || adapter.getCount() < 2) {
            return;
        }
        int count = adapter.getCount();
        float radius = 4 * getResources().getDisplayMetrics().density;
        float gap = 4 * radius;
        // The canvas scrolls with the pages, so adding scrollX keeps the dots fixed on screen.
        // Radius is 4 dp and centres are 16 dp apart; e.g. density 3, width 1080 and 3 pages give
        // radius 12, gap 48 and dots at 492, 540 and 588, centred on 540.
        float x = getScrollX() + (getWidth() - (count - 1) * gap) / 2f;
        float y = getHeight() - 3 * radius;
        for (int i = 0; i < count; i++) {
            // The current page's dot is white, the others grey.
            paint.setColor(i == getCurrentItem() ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * gap, y, radius, paint);
        }
    }
}
