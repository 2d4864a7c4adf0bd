/*
 * Draws a placeholder in onDraw whenever no drawable is set and hands drawing back to ImageView as
 * soon as one is. setLetter and setOval change the state the placeholder is drawn from, then
 * invalidate the view so the next draw uses it. The background colour is chosen from the text in
 * setLetter. The text size is worked out again from the content size on every draw.
 */
package com.synotor.moneyquiz.views.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows a name's letters on a coloured oval or square while it has no image. Once
 * an image is set, it is drawn as usual.
 */
public class LetterImageView extends ImageView {

    /**
     * Background colours; a letter always gets the same one.
     */
    private static final int[] COLORS = {
            Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xE5, 0x39, 0x35),
            Color.rgb(0x8E, 0x24, 0xAA), Color.rgb(0xF4, 0x51, 0x1E), Color.rgb(0x00, 0x89, 0x7B)
    };

    /**
     * Drawn exactly as given, so the caller decides how many letters appear; null is stored as
     * empty.
     */
    private String _letter = "";
    private boolean _isOval = true;

    private final Paint _backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterImageView(Context context) {
        this(context, null);
    }

    public LetterImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Until setLetter runs, the first colour is used.
        _backgroundPaint.setColor(COLORS[0]);
        _textPaint.setColor(Color.WHITE);
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _textPaint.setFakeBoldText(true);
    }

    public void setOval(boolean oval) {
        _isOval = oval;
        invalidate();
    }

    public void setLetter(String letter) {
        _letter = letter == null ? "" : letter;
        // The index comes from the hash of the whole text, not just its first character, reduced
        // modulo COLORS.length.
        _backgroundPaint.setColor(COLORS[Math.abs(_letter.hashCode()) % COLORS.length]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }

        // The placeholder fills the area inside the padding; a view that has not been laid out yet
        // has no such area and draws nothing.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0)
            return;

        float left = getPaddingLeft();
        float top = getPaddingTop();
        if (_isOval)
            canvas.drawOval(left, top, left + width, top + height, _backgroundPaint);
        else
            canvas.drawRect(left, top, left + width, top + height, _backgroundPaint);

        // The letters take 40% of the shorter side and are centred on their baseline.
        _textPaint.setTextSize(Math.min(width, height) * 0.4f);
        // ascent is negative, so (descent + ascent) / 2 is the distance from the baseline to the
        // middle of the glyphs, and subtracting it puts that middle at the vertical centre. A 100
        // by 60 content area gives a text size of 24.
        float y = top + height / 2f - (_textPaint.descent() + _textPaint.ascent()) / 2f;
        canvas.drawText(_letter, left + width / 2f, y, _textPaint);
    }
}
