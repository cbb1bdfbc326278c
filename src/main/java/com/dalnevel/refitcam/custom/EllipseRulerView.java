package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * Ellipse ruler: the rectangle ruler's handles, bounds and labels, with the ellipse drawn inside
 * the rectangle, so the two labels give its horizontal and vertical axes.
 */
public class EllipseRulerView extends RectangleRulerView {

    public EllipseRulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawRuler(Canvas canvas, RectF bounds, Paint paint) {
        canvas.drawOval(bounds, paint);
    }
}
