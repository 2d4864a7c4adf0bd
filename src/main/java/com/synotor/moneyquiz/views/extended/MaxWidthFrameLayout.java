/*
 * Caps its own width by rewriting the width spec before FrameLayout measures, so children are also
 * laid out within the cap. Because MAX_WIDTH is static, setting it once affects the next measure
 * pass of every instance.
 */
package com.synotor.moneyquiz.views.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout whose width never exceeds MAX_WIDTH pixels. MAX_WIDTH is shared by every instance;
 * 0 or less means no cap.
 */
public class MaxWidthFrameLayout extends FrameLayout {

    public static int MAX_WIDTH = 0;

    public MaxWidthFrameLayout(Context context) {
        super(context);
    }

    public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxWidthFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);

        // An unlimited or wider spec is narrowed to AT_MOST MAX_WIDTH; an exact width is cut to it.
        if (MAX_WIDTH > 0 && (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > MAX_WIDTH)) {
            // With MAX_WIDTH 600: EXACTLY 1080 becomes EXACTLY 600, AT_MOST 1080 and UNSPECIFIED
            // become AT_MOST 600, and AT_MOST 400 is left as it is.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
