/*
 * A bet target that shows one answer's text, the money placed on it and a matching image, and
 * marks itself right or wrong with a radial gradient background. initConfig finds the child views
 * and registers a global layout listener. That listener freezes this view's width in its TableRow,
 * splits the inner column's height into fixed parts for the text and the bet box, and publishes
 * those sizes to DragView's static fields. A nested listener then pins the money image to its
 * laid-out size and removes both listeners. Later changes go through setValue, which blanks the
 * box while inactive, and through background swaps that setNormal undoes.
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
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.utils.GameManager;

public class AnswerView extends MoneyView
{

    /**
     * A sequence number taken from answerCount and used only to tag log lines; the counter is
     * static, so numbers keep rising across every AnswerView created in the process.
     */
    int myId;
    static int answerCount = 1;

    public AnswerView(Context context) {
		this(context, null);
	}

	public AnswerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	public AnswerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        this.myId = answerCount;
        answerCount++;

        // MoneyView's constructor has already called initConfig(true), which dispatches here
        // before this class's field initializers run. That first pass sees _answer as null and
        // _isActive as false. This call is the second one and registers a second layout listener.
        initConfig(true);
	}

    @TargetApi(21)
    public AnswerView(Context context, AttributeSet attrs,
                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.myId = answerCount;
        answerCount++;

        initConfig(true);
    }


    private String _answer = "";
    private boolean _isActive = true;

    TextView _answerTextView;

    @Override
    public void initConfig(boolean isFirst) {

        // Runs MoneyView's setup first; the lookups below then replace _moneyValueTextView and
        // _moneyPackView with this layout's own views.
        super.initConfig(isFirst);

        _answerTextView = (TextView)findViewById(R.id.answerTextView);
        _moneyValueTextView = (TextView)findViewById(R.id.moneyBetTextView);
        _moneyPackView = (ImageView) findViewById(R.id.betBoxTextView);
        _answerBoxLinearLayout = (LinearLayout) findViewById(R.id.answerBoxLinerLayout);
        _betBoxContainerRelativeLayout = (RelativeLayout) findViewById(R.id.betBoxContainerRelativeLayout);

        setAnswer(_answer);
        setValue(0);

        if (_answerTextView != null){

            Log.e("AnswerView_" + myId, "--------------------------");
            Log.e("AnswerView_" + myId, "--------------------------");
            Log.e("AnswerView_" + myId, "--------------------------");

            Log.e("AnswerView_" + myId, "Before ViewTree -> Size: " + _moneyPackView.getWidth() + " x " + _moneyPackView.getHeight());

            final ViewTreeObserver.OnGlobalLayoutListener viewTreeListener = new ViewTreeObserver.OnGlobalLayoutListener(){

                @Override
                public void onGlobalLayout() {

                    // On the first layout only, the width the TableRow gave this view is fixed and
                    // its weight dropped, so later content changes cannot resize the column; the
                    // cast requires a TableRow parent.
                    if (_originalWidth == 0) {

                        _originalWidth = AnswerView.this.getWidth();

                        TableRow.LayoutParams layoutParams = (TableRow.LayoutParams)AnswerView.this.getLayoutParams();

                        layoutParams.weight = 0;
                        layoutParams.width = _originalWidth;

                        AnswerView.this.setLayoutParams(layoutParams);
                    }

                    Log.e("AnswerView_" + myId, "After ViewTree -> Size: " + _moneyPackView.getWidth() + " x " + _moneyPackView.getHeight());

                    View myParent = (View) _moneyValueTextView.getParent();
                    int newHeight = myParent.getHeight();

                    // Setting layout params below triggers another layout pass and so this
                    // listener again; returning on an unchanged height stops that from repeating
                    // forever.
                    if (newHeight == _previousParentHeight){
                        return;
                    }

                    _previousParentHeight = newHeight;

                    // DragView.initConfig reads these static sizes, so the most recent AnswerView
                    // layout decides the size of every dragged stack created afterwards.
                    DragView.LAYOUT_WIDTH = myParent.getWidth();
                    DragView.LAYOUT_HEIGHT = newHeight;

                    float newHeightWithoutPadding = newHeight - (myParent.getPaddingTop() + myParent.getPaddingBottom());

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _moneyValueTextView.getLayoutParams();

                    // The text gets 20% of the padded height and the bet box 65%, each less its
                    // own vertical margins. Example: a height of 300 with padding 10 and 10 leaves
                    // 280. Text margins totalling 6 give round(56 - 6) = 50 px, and bet box
                    // margins totalling 2 give round(182 - 2) = 180 px.
                    float newTextHeight = (newHeightWithoutPadding * 0.20f) - (layoutParams.topMargin + layoutParams.bottomMargin);

                    layoutParams.weight = 0;
                    layoutParams.height = Math.round(newTextHeight);

                    _moneyValueTextView.setLayoutParams(layoutParams);

                    LinearLayout.LayoutParams betBoxContainerLayoutParams = (LinearLayout.LayoutParams) _betBoxContainerRelativeLayout.getLayoutParams();

                    float newBetBoxContainerHeight = (newHeightWithoutPadding * 0.65f) - (betBoxContainerLayoutParams.topMargin + betBoxContainerLayoutParams.bottomMargin);
                    betBoxContainerLayoutParams.weight = 0;
                    betBoxContainerLayoutParams.height = Math.round(newBetBoxContainerHeight);
                    DragView.IMAGE_HEIGHT = Math.round(newBetBoxContainerHeight);

                    _betBoxContainerRelativeLayout.setLayoutParams(betBoxContainerLayoutParams);

                    // Kept so the inner listener can remove this outer one.
                    final ViewTreeObserver.OnGlobalLayoutListener thisObserver = this;

                    _betBoxContainerRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            Log.e("AnswerView_" + myId, "In BetBox ViewTree -> Size: " + _moneyPackView.getWidth() + " x " + _moneyPackView.getHeight());

                            int newHeight = _moneyPackView.getHeight();

                            // Heights of 10 px or less count as not yet laid out, so the inner
                            // listener keeps waiting.
                            if (newHeight > 10) {

                                // Removing both listeners ends the sizing; later height changes of
                                // the parent are no longer tracked.
                                AnswerView.this.getViewTreeObserver().removeOnGlobalLayoutListener(thisObserver);
                                _betBoxContainerRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _moneyPackView.getLayoutParams();

                                // Copies the measured size into fixed layout params and into the
                                // inherited _imageWidth and _imageHeight.
                                layoutParams.width = _moneyPackView.getWidth();
                                layoutParams.height = _moneyPackView.getHeight();

                                AnswerView.this._imageWidth = layoutParams.width;
                                AnswerView.this._imageHeight = layoutParams.height;

                                _moneyPackView.setLayoutParams(layoutParams);

                                Log.e("AnswerView_" + myId, "In BetBox ViewTree > 10 -> Size: " + _moneyPackView.getWidth() + " x " + _moneyPackView.getHeight());
                            }
                        }
                    });
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener(viewTreeListener);
        }
    }

    LinearLayout _answerBoxLinearLayout;
    RelativeLayout _betBoxContainerRelativeLayout;
    int _previousParentHeight = 0;
    int _originalWidth = 0;

    public TextView getTextView(){
        return _answerTextView;
    }

    public Drawable getCurrentImage() {
        return GameManager.getImageForAmount(_value);
    }

    public String getAnswer(){
        return _answer;
    }

    public void setAnswer(String answer){
        // Null becomes an empty string, which is also what the text view then shows.
        _answer = (answer == null) ? "" : answer;

        if (_answerTextView != null) {
            _answerTextView.setText(_answer);
        }
    }

    public boolean isActive(){
        return _isActive;
    }

    public void setActive(boolean isActive){
        _isActive = isActive;

        // Re-applying the current value lets setValue blank the amount for an inactive box or
        // restore it on reactivation; GONE also frees the box's space in the row.
        setValue(_value);

        setVisibility(_isActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setValue(long value, long previousValue){
        Log.e("AnswerView", "SetValue: " + value + " - " + previousValue);

        // An inactive box shows no amount and the image for 0, and the value is not passed on to
        // MoneyView; if no text view was found, the value goes to the superclass even when the box
        // is inactive.
        if (!_isActive && _moneyValueTextView != null) {
            Log.e("AnswerView", "Not active");
            _moneyValueTextView.setText("");
            setImage(GameManager.getImageForAmount(0));
        } else {
            Log.e("AnswerView", "super.setValue: " + value + " - " + previousValue);
            super.setValue(value, previousValue);
        }
    }

    public void setNormal() {
        // Restores the XML background, which applyGradient replaces with a bitmap. applyGradient
        // paints over whatever background is current, so setNormal has to run before the next
        // setCorrect or setWrong to keep gradients from stacking.
        _answerBoxLinearLayout.setBackgroundResource(R.drawable.bg_dark_gray_square_blue_border);

        setValue(0);
        setAlpha(1);
    }

    public void setCorrect(){
        applyGradient(_answerBoxLinearLayout,
                new int[]{getResources().getColor(R.color.correctGradient1), getResources().getColor(R.color.correctGradient2)},
                new float[]{ 0f, .7f });
    }

    @Override
    public void setWrong(){
        super.setWrong();

        applyGradient(_answerBoxLinearLayout,
                new int[]{getResources().getColor(R.color.wrongGradient1), getResources().getColor(R.color.wrongGradient2)},
                new float[]{ 0f, .7f });
    }

    /**
     * Applies a gradient to a View's background dynamically
     * @param view The View whose background is replaced
     * @param colorArray The ColorArray
     * @param colorOffset The Color Offset
     */
    private void applyGradient (View view, int[] colorArray, float[] colorOffset) {

        // The view must already be laid out, because Bitmap.createBitmap throws on a zero width or
        // height.
        if (view.getBackground() == null) return;

        // The current background is drawn into an offscreen bitmap of the view's size first, so
        // its border stays under the gradient.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Drawable drawable = view.getBackground();

        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);

        // Insetting by the thin stroke size on each side leaves that much of the drawn border
        // visible around the gradient.
        int applyOffsetHeight = getContext().getResources().getDimensionPixelSize(R.dimen.stroke_thin);
        int applyOffsetWidth = getContext().getResources().getDimensionPixelSize(R.dimen.stroke_thin);

        int height = view.getHeight() - applyOffsetHeight;
        int width = view.getWidth() - applyOffsetWidth;

        // Gradient Params
        int radius = width;
        int alpha = 255;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(alpha);
        // The first color sits at the centre and the second is reached at 70% of a radius equal to
        // the inset width, then clamped beyond that. Example: a 200 x 80 view with a 2 px stroke
        // gives centre (99, 39), radius 198, and a fill from (2, 2) to (198, 78).
        paint.setShader(new RadialGradient(width / 2f, height / 2f, radius, colorArray, colorOffset, Shader.TileMode.CLAMP));
        canvas.drawRect(applyOffsetWidth, applyOffsetHeight, canvas.getWidth() - applyOffsetWidth, canvas.getHeight() - applyOffsetHeight, paint);

        view.setBackground(new BitmapDrawable(getResources(), bitmap));
    }
}
