/*
 * A ScrollView with one extra call that resets the scroll position to the top.
 */
package com.synotor.moneyquiz.views.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll view that can jump back to its top.
 */
public class OverScrollView extends ScrollView {

    public OverScrollView(Context context) {
        super(context);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void scrollToTop() {
        // Jumps without animation, unlike smoothScrollTo; x stays 0 because the view only scrolls
        // vertically.
        scrollTo(0, 0);
    }
}
