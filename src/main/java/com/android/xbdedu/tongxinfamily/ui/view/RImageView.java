/*
 * Image view that measures one side from the other using ratio, taken as height divided by width.
 * ratio is read from the MImageView_ratio attribute with a default of 0, or set later by setRatio.
 */
package com.android.xbdedu.tongxinfamily.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.android.xbdedu.tongxinfamily.R;

public class RImageView extends AppCompatImageView{
    private float ratio;
    public RImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.MImageView);
        ratio = ta.getFloat(R.styleable.MImageView_ratio, 0);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact width of 300 with ratio 0.75 gives an exact height of (int)(225 + 0.5) = 225;
        // an exact height of 200 with ratio 0.5 gives an exact width of 400.
        if(widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && ratio != 0){
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(widthSize * ratio + 0.5f),MeasureSpec.EXACTLY);
        }else if(widthMode != MeasureSpec.EXACTLY && (heightMode == MeasureSpec.EXACTLY & ratio != 0)){
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(heightSize / ratio + 0.5f),MeasureSpec.EXACTLY);
        }else{
            // Reached when both dimensions or neither is EXACTLY, or when ratio is 0.
            throw new RuntimeException("无法设定宽高比");
        }
        setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
    }

    /**
     * The new value is used the next time onMeasure runs.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
