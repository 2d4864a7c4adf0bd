/*
 * An ImageButton that tints itself while pressed. The tint comes from the touchColorFilter XML
 * attribute or from the setter. It is applied on touch down and cleared on release or cancel.
 */
package com.synotor.moneyquiz.views.extended;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.synotor.moneyquiz.R;

public class WMImageButton extends ImageButton {

    /**
     * The default tint is a mid gray at alpha 150 of 255.
     */
    private int _colorFilter = Color.argb(150, 155, 155, 155);

    public WMImageButton(Context context) {
		this(context, null);
	}

	public WMImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WMImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.WMImageButton, defStyle, 0);

        // The default tint is kept when the attribute is absent.
        this._colorFilter = attributeArray.getColor(R.styleable.WMImageButton_touchColorFilter, this._colorFilter);
        attributeArray.recycle();
	}

     public void setTouchColorFilter(int colorFilter){
        this._colorFilter = colorFilter;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setColorFilter(this._colorFilter);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Passing null removes the tint and shows the plain image again.
            setColorFilter(null);
        }

        // Handing every event on to ImageButton keeps normal press and click handling; the tint
        // only changes how the button looks.
        return super.onTouchEvent(event);    }
}
