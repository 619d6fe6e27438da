/*
 * A java.util.Timer thread fires every 500 ms and only posts an empty message to MHandler.
 * MHandler runs on the looper of the thread that created the view and forwards the message to the
 * listener field. The listener flips the change flag and sets the matching left drawable, so every
 * drawable update happens on that looper's thread. The timer field also marks whether flickering
 * is running: detaching cancels and clears it, and attaching starts a new one only when it is
 * null.
 */
package com.android.xbdedu.tongxinfamily.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.android.xbdedu.tongxinfamily.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TextView whose left compound drawable alternates between two icons every 500 ms. Flickering
 * starts as soon as any constructor runs and stops when the view is detached.
 */
public class FlickerTextView extends AppCompatTextView{
    private Context _context;
    boolean change = false;
    private MHandler mHandler = null;
    private Timer timer;
    public FlickerTextView(Context context) {
        super(context);
        _context = context;
        startFlicker();
    }

    public FlickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        startFlicker();
    }

    public FlickerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
        startFlicker();
    }

    public void startFlicker() {
        // Handler's no-argument constructor binds to the current thread's Looper, so startFlicker
        // must run on a thread that has one, normally the UI thread.
        mHandler = new MHandler(this,listener);
        timer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {
                // run executes on the timer's background thread, where the view must not be
                // touched, so it only sends a message.
                mHandler.obtainMessage().sendToTarget();
            }
        };
        // The first tick comes after 1 ms, then one every 500 ms.
        timer.schedule(task,1,500);
    }

    /**
     * The timer thread stops when the view leaves the window and starts again when it comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Right after construction the timer already exists, so the first attach starts nothing
        // new.
        if (timer == null) {
            startFlicker();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    private MHandlerListener listener = new MHandlerListener(){

        @Override
        public void handleMessage(Message msg) {
            // change starts false, so the first tick shows icon_recing_gone and sets it true, the
            // second tick shows icon_recing_visable, and they alternate from then on.
            if(change)
            {
                change = false;
                Drawable pic = ContextCompat.getDrawable(_context,
                        R.mipmap.icon_recing_visable);
                if (pic != null) {
                    // setCompoundDrawables draws with the drawable's current bounds, so the bounds
                    // are set to its minimum size first.
                    pic.setBounds(0, 0, pic.getMinimumWidth(),
                            pic.getMinimumHeight());
                    setCompoundDrawables( pic, null, null, null);
                }
            }
            else
            {
                change = true;
                Drawable pic = ContextCompat.getDrawable(_context,
                        R.mipmap.icon_recing_gone);
                if (pic != null) {
                    pic.setBounds(0, 0, pic.getMinimumWidth(),
                            pic.getMinimumHeight());
                    setCompoundDrawables( pic, null, null, null);
                }
            }
        }
    };

    interface MHandlerListener{
        void handleMessage(Message msg);
    }

    private static class MHandler extends Handler {
        WeakReference<FlickerTextView> view;
        MHandlerListener listener;
        MHandler(FlickerTextView view, MHandlerListener listener){
            this.view = new WeakReference<FlickerTextView>(view);
            this.listener = listener;
        }
        public void handleMessage(Message msg) {
            // The message is forwarded only while the weak reference still returns the view.
            if (null != this.view.get())
            {
                this.listener.handleMessage(msg);
            }
        }
    }
}
