/*
 * A floating money stack that follows a drag, showing an amount as formatted text and as a
 * matching image. Its size comes from static fields shared by all instances, which AnswerView's
 * layout listener writes. initConfig applies those sizes to the image and to the view itself,
 * waiting for a layout pass if the view has no layout params yet. moveToPoint places it above a
 * touch point, and updateValue or setValue change the amount and refresh the text and image
 * together.
 */
package com.synotor.moneyquiz.views.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.Utils;

public class DragView extends LinearLayout
{
    /**
     * These 100 px defaults apply until an AnswerView writes measured sizes; a DragView whose
     * initConfig ran before that keeps the defaults unless initConfig runs again.
     */
    public static int IMAGE_HEIGHT = 100;
    public static int LAYOUT_HEIGHT = 100;
    public static int LAYOUT_WIDTH = 100;

    /**
     * The multiple of LAYOUT_HEIGHT by which moveToPoint lifts the view above the point.
     */
    static final float POSITION_MULTIPLIER = 1.7f;

    ImageView _stackImageView;
    TextView _moneyValueTextView;

    public DragView(Context context) {
		this(context, null);
	}

	public DragView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	public DragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        initConfig();
	}

    @TargetApi(21)
    public DragView(Context context, AttributeSet attrs, int defStyleAttr,
                                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initConfig();
    }

    public void initConfig(){


        _stackImageView = (ImageView)findViewById(R.id.moneyStackImageView);
        _moneyValueTextView = (TextView)findViewById(R.id.moneyValueTextView);

        if (_stackImageView != null) {

            _stackImageView.getLayoutParams().height = DragView.IMAGE_HEIGHT;
            _stackImageView.setLayoutParams(_stackImageView.getLayoutParams());
        }

        if (getLayoutParams() != null){

            getLayoutParams().width = DragView.LAYOUT_WIDTH;
            getLayoutParams().height = DragView.LAYOUT_HEIGHT;

            setLayoutParams(getLayoutParams());
        } else if (!isObservingLayout) {

            isObservingLayout = true;

            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Removed first, so the sizes are applied only once, on the next layout.
                    DragView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (getLayoutParams() != null){

                        getLayoutParams().width = DragView.LAYOUT_WIDTH;
                        getLayoutParams().height = DragView.LAYOUT_HEIGHT;

                        setLayoutParams(getLayoutParams());
                    }

                    isObservingLayout = false;
                }
            });
        }
    }
    boolean isObservingLayout = false;

    public void moveToPoint(PointF relativePoint){
        Log.e("DragSize", getWidth() + " x " + getHeight());
        Log.e("DragSize2", DragView.LAYOUT_WIDTH + " x " + DragView.LAYOUT_HEIGHT);

        // Uses the static sizes, not this view's measured size. Example: with 100 x 100 and a
        // point of (300, 500), x = 300 - 50 = 250 and y = 500 - 170 = 330, so the stack sits
        // centred above the point.
        float x = relativePoint.x - ((float)DragView.LAYOUT_WIDTH / 2);
        float y = relativePoint.y - (((float)DragView.LAYOUT_HEIGHT * POSITION_MULTIPLIER ));

        setX(x);
        setY(y);
    }

    public void setImage(Drawable drawable)
    {
        // A null image is ignored, so the previous image stays on screen.
        if (drawable == null){
            return;
        }
    	
    	if (_stackImageView != null)
    	{
    		_stackImageView.setImageDrawable(drawable);	
    	}
    }

    public ImageView getMoneyImageView()
    {
        return _stackImageView;
    }

    SuperMoneyView _originView;

    public SuperMoneyView getOriginView() {
        return _originView;
    }

    public void setOriginView(SuperMoneyView originView) {
        _originView = originView;
    }

    long _value = 0;

    public void updateValue(long amount){
        _value += amount;

        // Totals below zero are clamped to 0, so 50 plus -80 gives 0.
        if (_value < 0){
            _value = 0;
        }

        setValue(_value);
    }

    public long getValue() {
        return _value;
    }

    public void setValue(long value) {
        _value = value;

        if (_moneyValueTextView != null) {
            // The amount is turned into its decimal string and then formatted by
            // Utils.normalizeScoreForDisplay.
            _moneyValueTextView.setText(Utils.normalizeScoreForDisplay("" + value));
        }

        setImage(GameManager.getImageForAmount(_value));
    }
}
