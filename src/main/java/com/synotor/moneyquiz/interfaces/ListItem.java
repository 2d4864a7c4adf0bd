/*
 * Contract for list row views: set up their child views and take click and touch handlers.
 */
package com.synotor.moneyquiz.interfaces;

import android.view.View;

public interface ListItem {
    void initViews();
    void setClickable(boolean clickable);
    void setOnTouchListener(View.OnTouchListener listener);
    void setOnClickListener(View.OnClickListener listener);
}
