/*
 * Draws its layers like any LayerDrawable, then, once both a paint and a size have been set,
 * paints a rectangle over all layers from the canvas origin, so the paint acts as an overlay.
 */
package com.synotor.moneyquiz.views.extended;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class PaintedDrawable extends LayerDrawable {

    private Paint _drawPaint;
    private Point _drawSize;

    public PaintedDrawable(Drawable[] drawables){
        super(drawables);
    }

    public void setDrawPaint(Paint drawPaint){
        _drawPaint = drawPaint;
    }

    public void setDrawSize(Point drawSize){
        _drawSize = drawSize;
    }

    @Override
    public void draw(Canvas canvas){

        super.draw(canvas);

        // Until both setters have been called, only the layers are drawn.
        if (_drawPaint != null && _drawSize != null){
            canvas.drawRect(0, 0, _drawSize.x, _drawSize.y, _drawPaint);
        }
    }
}
