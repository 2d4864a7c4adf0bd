/*
 * The player's bet pool view, which shows the amount left to bet with a money image, or a bet
 * button when that amount is zero. initConfig finds the child views, shows the stored value and
 * registers one-shot layout listeners. One listener pins the money image to its laid-out size. The
 * other waits until the button has a width, then gives it a gradient background with a flat color
 * for the pressed, focused and disabled states. setValue first hands the value to SuperMoneyView,
 * then swaps between the button and the amount container.
 */
package com.synotor.moneyquiz.views.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;

public class MoneyView  extends SuperMoneyView {

    Button _betNowButton;
    RelativeLayout _moneyContainerRelativeLayout;

    public MoneyView(Context context) {
		this(context, null);
	}

	public MoneyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	public MoneyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        initConfig(true);
	}

    @TargetApi(21)
    public MoneyView(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initConfig(true);
    }

    @Override
    public void initConfig(boolean isFirst)  {
        _moneyValueTextView = (TextView)findViewById(R.id.moneyTotalValueToBetTextView);
        _moneyPackView = (ImageView) findViewById(R.id.moneyPacktView);
        _betNowButton = (Button) findViewById(R.id.betNowButton);
        _moneyContainerRelativeLayout = (RelativeLayout) findViewById(R.id.moneyContainerRelativeLayout);

        // _value is inherited, so this re-applies the value already held to the views just found.
        setValue(_value);

        if (_moneyPackView != null) {

            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Removed on the first callback, so the size captured is whatever the first
                    // layout gave the image.
                    MoneyView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _moneyPackView.getLayoutParams();

                    // Copies the measured size into fixed layout params and into the inherited
                    // _imageWidth and _imageHeight.
                    MoneyView.this._imageWidth = layoutParams.width = _moneyPackView.getWidth();
                    MoneyView.this._imageHeight = layoutParams.height = _moneyPackView.getHeight();

                    _moneyPackView.setLayoutParams(layoutParams);
                }
            });
        }

        if (_betNowButton != null) {

            _betNowButton.setText(App.getLocalizedString(R.string.betNow));
            // Made non-clickable, so the button does not handle taps as clicks itself.
            _betNowButton.setClickable(false);

            _betNowButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Layout can report a zero width first; the gradient waits for a real width
                    // because a zero-size bitmap cannot be created.
                    if (_betNowButton.getWidth() > 0) {

                        _betNowButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        applyGradient(_betNowButton,
                                new int[]{getResources().getColor(R.color.correctGradient1), getResources().getColor(R.color.correctGradient2)},
                                new float[]{ 0f, .7f });
                    }
                }
            });
        }
    }

    public View getBetButton(){
        return _betNowButton;
    }

    @Override
    public void setValue(long value, long previousValue){

        super.setValue(value, previousValue);

        // Show bet button (if 0) or _moneyPackView & _moneyValueTextView container (if valuable bet).
        if(_betNowButton != null) {

            boolean showBetButton;

            // A zero amount shows the bet button instead of the money container, and any other
            // value, negative ones included, shows the container; the container must exist
            // whenever the button does.
            if (value == 0) {
                showBetButton = true;
            } else {
                showBetButton = false;
            }

            _moneyContainerRelativeLayout.setVisibility(showBetButton ? View.GONE : View.VISIBLE);
            _betNowButton.setVisibility(showBetButton ? View.VISIBLE : View.GONE);
        }
    }

    private void applyGradient(View view, int[] colorArray, float[] colorOffset) {

        // A view without a background is skipped; any exception, such as one from a zero-size
        // bitmap, is printed and the old background stays in place.
        if (view.getBackground() == null) return;

        try {

            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

            Drawable drawable = view.getBackground();

            Canvas canvas = new Canvas(bitmap);

            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

            drawable.draw(canvas);

            // Both offsets are zero, so unlike AnswerView the gradient covers the whole button,
            // from its centre out to a radius equal to its width.
            int applyOffsetHeight = 0;
            int applyOffsetWidth = 0;

            int height = view.getHeight() - applyOffsetHeight;
            int width = view.getWidth() - applyOffsetWidth;

            // Gradient Params
            int radius = width;
            int alpha = 255;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAlpha(alpha);
            paint.setShader(new RadialGradient(width / 2f, height / 2f, radius, colorArray, colorOffset, Shader.TileMode.CLAMP));
            canvas.drawRect(applyOffsetWidth, applyOffsetHeight, canvas.getWidth() - applyOffsetWidth, canvas.getHeight() - applyOffsetHeight, paint);

            BitmapDrawable bitmapDrawableNormal = new BitmapDrawable(getResources(), bitmap);

            // The pressed, focused and disabled states all use this flat greenBetPressed color.
            PaintDrawable paintDrawablePressed = new PaintDrawable(getResources().getColor(R.color.greenBetPressed));
            paintDrawablePressed.setShape(new RectShape());

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, paintDrawablePressed);
            stateListDrawable.addState(new int[] {android.R.attr.state_focused}, paintDrawablePressed);
            stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, paintDrawablePressed);
            // StateListDrawable uses the first entry that matches, so the pressed, focused and
            // disabled entries must stay above this enabled one, which matches almost every state;
            // the wildcard catches whatever remains.
            stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, bitmapDrawableNormal);

            stateListDrawable.addState(StateSet.WILD_CARD, bitmapDrawableNormal);

            view.setBackground(stateListDrawable);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
