/*
 * Provides a bare LinearLayout list row that meets the ListItem contract without binding any data
 * or child views.
 */
package com.synotor.moneyquiz.views.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.synotor.moneyquiz.interfaces.ListItem;

public class ExpandListItem extends LinearLayout implements ListItem {

  public ExpandListItem(Context context) {
    this(context, null);
  }

  public ExpandListItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ExpandListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @SuppressLint("NewApi")
  public ExpandListItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  /**
   * Nothing is looked up here because the row holds no child references, yet callers can still
   * call initViews the same way on every ListItem.
   */
  @Override
  public void initViews() {
  }
}
