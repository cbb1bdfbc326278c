/*
 * An image view that is always as tall as it is wide: it lets the image view measure itself
 * normally, then replaces the measured height with the measured width.
 */
package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width still follows the parent's constraints and the height copies it, so a cell
        // 300px wide becomes 300×300.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
