package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/**
 * Stand-in for MPAndroidChart's PieChart: a View that draws its PieData's slices in their colours,
 * clockwise from the rotation angle (degrees, 0 = three o'clock, -90 = twelve o'clock), as a
 * donut when the hole is on (hole and transparent band radii in percent of the radius), with the
 * values when the data set draws them, the description and the legend. animateY grows the slices
 * from nothing along the easing. Dragging rotates the pie when touch and rotation are both on.
 * PieEntry carries no label and there is no centre text, so the slice text and centre text
 * switches have nothing to draw here.
 */
public class PieChart extends View {

    private PieData _data;
    private final Legend _legend = new Legend();
    private String _description;
    private boolean _drawCenterText = true;
    private boolean _drawSliceText = true;
    private boolean _drawHole = true;
    private int _holeColor = Color.WHITE;
    private int _transparentCircleColor = Color.WHITE;
    private float _holeRadiusPercent = 50f;
    private float _transparentCircleRadiusPercent = 55f;
    private float _rotationAngle = 270f;
    private boolean _rotationEnabled = true;
    private boolean _touchEnabled = true;
    private float _phaseY = 1f;
    private float _touchStartAngle;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _outer = new RectF();
    private final RectF _inner = new RectF();
    private final Path _path = new Path();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _textPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
        _textPaint.setColor(Color.BLACK);
    }

    public void setData(PieData data) {
        _data = data;
        invalidate();
    }

    public Legend getLegend() {
        return _legend;
    }

    /** Null draws no description. */
    public void setDescription(String description) {
        _description = description;
    }

    public void setDrawCenterText(boolean enabled) { _drawCenterText = enabled; }
    public void setDrawSliceText(boolean enabled) { _drawSliceText = enabled; }
    public void setDrawHoleEnabled(boolean enabled) { _drawHole = enabled; }
    public void setHoleColor(int color) { _holeColor = color; }
    public void setTransparentCircleColor(int color) { _transparentCircleColor = color; }
    public void setHoleRadius(float percent) { _holeRadiusPercent = percent; }
    public void setTransparentCircleRadius(float percent) { _transparentCircleRadiusPercent = percent; }
    public void setRotationAngle(float angle) { _rotationAngle = angle; }
    public void setRotationEnabled(boolean enabled) { _rotationEnabled = enabled; }
    public void setTouchEnabled(boolean enabled) { _touchEnabled = enabled; }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _phaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        _phaseY = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float textHeight = _textPaint.getTextSize();
        float bottom = getHeight() - getPaddingBottom();
        boolean drawLegend = _legend.isEnabled() && _data != null;
        float pieBottom = drawLegend ? bottom - textHeight * 1.5f : bottom;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = pieBottom - getPaddingTop();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0)
            return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float holeRadius = _drawHole ? radius * _holeRadiusPercent / 100f : 0f;
        _outer.set(cx - radius, cy - radius, cx + radius, cy + radius);
        _inner.set(cx - holeRadius, cy - holeRadius, cx + holeRadius, cy + holeRadius);

        if (_data != null) {
            PieDataSet dataSet = _data.getDataSet();
            float total = 0f;
            for (int i = 0; i < dataSet.getEntries().size(); i++)
                total += dataSet.getEntries().get(i).getValue();

            float gap = (float) Math.toDegrees(dataSet.getSliceSpace() * getResources().getDisplayMetrics().density / radius);
            float angle = _rotationAngle;
            _paint.setStyle(Paint.Style.FILL);
            for (int i = 0; total > 0 && i < dataSet.getEntries().size(); i++) {
                float value = dataSet.getEntries().get(i).getValue();
                float sweep = 360f * value / total * _phaseY;
                float drawnSweep = sweep - gap;
                if (drawnSweep > 0f) {
                    _paint.setColor(dataSet.getColor(i));
                    _path.reset();
                    if (holeRadius > 0f) {
                        _path.arcTo(_outer, angle + gap / 2f, drawnSweep, true);
                        _path.arcTo(_inner, angle + gap / 2f + drawnSweep, -drawnSweep);
                    } else {
                        _path.moveTo(cx, cy);
                        _path.arcTo(_outer, angle + gap / 2f, drawnSweep);
                    }
                    _path.close();
                    canvas.drawPath(_path, _paint);

                    if (dataSet.isDrawValuesEnabled()) {
                        double middle = Math.toRadians(angle + sweep / 2f);
                        float textRadius = (radius + holeRadius) / 2f;
                        // Always writes the rounded percentage here; MPAndroidChart writes the raw
                        // value unless percent values are turned on with setUsePercentValues.
                        String text = Math.round(100f * value / total) + " %";
                        canvas.drawText(text, cx + textRadius * (float) Math.cos(middle) - _textPaint.measureText(text) / 2f,
                                cy + textRadius * (float) Math.sin(middle) + textHeight / 3f, _textPaint);
                    }
                }
                angle += sweep;
            }
        }

        if (_drawHole) {
            float bandRadius = radius * _transparentCircleRadiusPercent / 100f;
            if (bandRadius > holeRadius) {
                _paint.setStyle(Paint.Style.STROKE);
                _paint.setColor(_transparentCircleColor);
                _paint.setAlpha(100);
                _paint.setStrokeWidth(bandRadius - holeRadius);
                canvas.drawCircle(cx, cy, (bandRadius + holeRadius) / 2f, _paint);
            }
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(_holeColor);
            canvas.drawCircle(cx, cy, holeRadius, _paint);
        }

        if (drawLegend) {
            PieDataSet dataSet = _data.getDataSet();
            float x = getPaddingLeft();
            _paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < dataSet.getEntries().size(); i++) {
                _paint.setColor(dataSet.getColor(i));
                canvas.drawRect(x, bottom - textHeight, x + textHeight, bottom, _paint);
                x += textHeight * 1.5f;
            }
            if (dataSet.getLabel() != null)
                canvas.drawText(dataSet.getLabel(), x, bottom - textHeight / 6f, _textPaint);
        }

        if (_description != null)
            canvas.drawText(_description, getWidth() - getPaddingRight() - _textPaint.measureText(_description),
                    bottom - textHeight / 6f, _textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_touchEnabled)
            return false;
        // A tap highlights no slice here, unlike MPAndroidChart, which highlights the touched
        // slice by default.
        if (!_rotationEnabled)
            return super.onTouchEvent(event);

        // Rotation stops when the finger lifts; MPAndroidChart by default keeps the pie spinning
        // after a fling until drag deceleration runs out.
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _touchStartAngle = angle - _rotationAngle;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            _rotationAngle = angle - _touchStartAngle;
            invalidate();
        }
        return true;
    }
}
